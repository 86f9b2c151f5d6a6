/*
 * Checks OperatorExit.isManualLaunch: an ACTION_MAIN intent with the launcher or leanback launcher
 * category counts as a manual start, while an explicit intent naming MainActivity and a null
 * intent do not.
 */
package valdalor.rds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperatorExitTest {

    @Test
    public void onlyALauncherStartIsManual() {
        assertTrue(OperatorExit.isManualLaunch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        assertTrue(OperatorExit.isManualLaunch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)));
        assertFalse(OperatorExit.isManualLaunch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
        assertFalse(OperatorExit.isManualLaunch(null));
    }
}
