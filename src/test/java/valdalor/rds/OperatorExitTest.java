package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperatorExitTest {

    @Test
    public void decideSkipsWhenExitedOrAutostartOff() {
        assertEquals("skip_exited", OperatorExit.decide(Intent.ACTION_MY_PACKAGE_REPLACED, true, true));
        assertEquals("skip_exited", OperatorExit.decide(Intent.ACTION_MY_PACKAGE_REPLACED, true, false));
        assertEquals("skip_no_autostart", OperatorExit.decide(Intent.ACTION_BOOT_COMPLETED, false, false));
        assertFalse(OperatorExit.decide(Intent.ACTION_BOOT_COMPLETED, false, true).startsWith("skip"));
        assertFalse(OperatorExit.decide(Intent.ACTION_MY_PACKAGE_REPLACED, false, true).startsWith("skip"));
    }

    @Test
    public void markSurvivesUntilCleared() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(OperatorExit.isSet(app));
        OperatorExit.mark(app);
        assertTrue(OperatorExit.isSet(app));
        OperatorExit.clear(app, "test");
        assertFalse(OperatorExit.isSet(app));
    }

    @Test
    public void onlyALauncherStartIsManual() {
        assertTrue(OperatorExit.isManualLaunch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        assertTrue(OperatorExit.isManualLaunch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)));
        assertFalse(OperatorExit.isManualLaunch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
        assertFalse(OperatorExit.isManualLaunch(null));
    }
}
