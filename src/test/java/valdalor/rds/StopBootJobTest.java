/*
 * Drives three kiosk behaviours through Robolectric: the Stop screen's passcode check and idle
 * timeout, the boot receiver's relaunch rules, and the TV-only exit confirmation, focus ring and
 * sync badge. Each test starts from the state setUp builds: player state reset, the lockout
 * counter cleared, the admin code stored as a SHA-256 hash, and the cached TV kind dropped so that
 * the UiModeManager mode a test sets is read again. Most checks read the shadow application's
 * queues of started activities and services, and each get call on a queue empties the entry it
 * returns.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The Stop card, the boot receiver and the TV parts. */
@RunWith(RobolectricTestRunner.class)
public class StopBootJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow queues started intents, and each getNextStarted call removes the one it returns,
     * so a later null check only sees starts made after it.
     */
    private final ShadowApplication sa = shadowOf(app);

    @Before
    public void setUp() throws Exception {
        PlayerStart.resetForTest();
        // A successful entry leaves the failure count at zero, so the first wrong code in a test
        // counts as one.
        PasscodeLockout.recordSuccess(app);
        // The admin code the tests type, "2016", is stored only as its hash, which is the form the
        // Stop screen checks against.
        SecurePrefs.get(app).edit().putString("contrassenya_settings", HmacHelper.sha256("2016")).commit();
        forgetTvKind();
    }

    @After
    public void tearDown() throws Exception {
        forgetTvKind();
    }

    // TvSupport keeps the kind it found for the process; each test's device is asked again.
    private static void forgetTvKind() throws Exception {
        Field f = TvSupport.class.getDeclaredField("sKind");
        f.setAccessible(true);
        // The field is static, so the instance argument is null; setting it to null makes
        // TvSupport detect the device kind again.
        f.set(null, null);
    }

    @Test
    public void stopCardExitsOnTheAdminCodeOnlyAndClosesWhenLeftAlone() {
        StopActivity s = Robolectric.buildActivity(StopActivity.class).setup().get();
        EditText code = s.findViewById(R.id.etStopPasscode);
        code.setText("0000");   // the user code does not stop the app
        s.findViewById(R.id.btnStopConfirm).performClick();
        assertEquals(app.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
        // One wrong code raises the lockout counter to one.
        assertEquals(1, PasscodeLockout.peek(app).fails);
        code.setText("2016");
        s.findViewById(R.id.btnStopConfirm).performClick();
        // no other launcher here: the home settings open, saying so, and the app stays
        assertEquals(Settings.ACTION_HOME_SETTINGS, sa.getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.exit_app_no_other_launcher), ShadowToast.getTextOfLatestToast());
        assertFalse(OperatorExit.isSet(app));
        assertFalse(s.isFinishing());
        // The correct admin code resets the lockout counter.
        assertEquals(0, PasscodeLockout.peek(app).fails);

        StopActivity idle = Robolectric.buildActivity(StopActivity.class).setup().get();
        // A fresh screen is still open after 59 s idle and has finished by 61 s, so its timeout
        // falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(idle.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(idle.isFinishing());
    }

    @Test
    public void bootBringsTheAppBackUnlessExitedOrTurnedOff() {
        MyReceiver r = new MyReceiver();
        OperatorExit.mark(app);
        r.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(OperatorExit.isSet(app));
        // A package replace keeps the operator's exit in force: the mark stays and nothing is
        // started.
        assertNull(sa.getNextStartedActivity());
        assertNull(sa.getNextStartedService());

        r.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A real boot clears the exit mark and relaunches both the main screen and the AutoStartUp
        // service.
        assertFalse(OperatorExit.isSet(app));
        assertEquals(MainActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        assertEquals(AutoStartUp.class.getName(), sa.getNextStartedService().getComponent().getClassName());

        // With the autostart preference off, the same boot intent starts nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autostart_on_boot", false).commit();
        r.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(sa.getNextStartedActivity());
        assertNull(sa.getNextStartedService());
    }

    @Test
    public void onATvTheExitAsksFirstTheFocusIsRingedAndTheSyncChipShows() throws Exception {
        // Reports a television UI mode, which TvSupport reads afresh because setUp cleared its
        // cached kind.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // Because another launcher is registered as home, the admin code leads to a confirmation
        // dialog instead of the home settings.
        TestServer.stockLauncherIsHome(app);
        StopActivity s = Robolectric.buildActivity(StopActivity.class).setup().get();
        // a D-pad press takes the window out of touch mode, as the device's input stage does;
        // the focused button then gets the ring
        java.lang.reflect.Method keys = android.view.ViewRootImpl.class.getDeclaredMethod("ensureTouchModeLocally", boolean.class);
        keys.setAccessible(true);
        keys.invoke(s.getWindow().getDecorView().getViewRootImpl(), false);
        android.view.View stop = s.findViewById(R.id.btnStopConfirm);
        assertTrue(stop.requestFocus());
        // The ring is drawn as the view's foreground, so a non-null foreground shows that the
        // focus was marked.
        assertNotNull(stop.getForeground());
        ((EditText) s.findViewById(R.id.etStopPasscode)).setText("2016");
        stop.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Showing the dialog does not mark the exit by itself.
        assertFalse(OperatorExit.isSet(app));
        android.widget.Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.performClick();
        // Idling lets the work the positive button posts run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(OperatorExit.isSet(app));
        assertTrue(s.isFinishing());
        // Clears the exit mark before the player part of the test.
        OperatorExit.clear(app, "test");

        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        FrameLayout content = p.findViewById(android.R.id.content);
        // The badge is found by its tag in the content frame and is present as soon as the player
        // opens.
        assertNotNull(content.findViewWithTag("rds_sync_badge"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // After 7 s idle the badge has been taken down.
        assertNull(content.findViewWithTag("rds_sync_badge"));
        // The nanoTime suffix gives a key that no earlier sync in this process used, and the badge
        // comes back.
        ServiceNotification.onSync(app, "content", "k" + System.nanoTime());
        assertNotNull(content.findViewWithTag("rds_sync_badge"));
    }
}
