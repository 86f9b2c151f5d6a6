/*
 * Drives SettingsActivity, the admin screen, through its buttons and dialogs and checks what it
 * stores, schedules, starts and sends to the device shell. open() seeds a paired device before
 * building the activity, so every test starts from the same user, ref and server URL. Shell
 * commands are not run for real: the tests read them back from TestServer's su log, either from a
 * mark taken at the start or from the beginning when the searched text is unique to the run.
 * Dialogs are reached through ShadowDialog.getLatestDialog, so each click must come right after
 * the action that opens its dialog.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The admin settings screen (SettingsActivity), as the passcode opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Seeds usuari, num_serie, url and inicio_settings, then runs the activity through setup
     * (create, start, resume, visible).
     */
    private SettingsActivity open() {
        prefs.edit().putString("usuari", "demo").putString("num_serie", "TAB1")
                .putString("url", "http://127.0.0.1:9/").putString("inicio_settings", "2").commit();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Class name of the intent's target, or null when nothing was started, so assertions can
     * compare strings.
     */
    private static String next(Intent i) {
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void saveStoresTheFieldsReschedulesAndStartsServiceAndPlayer() {
        // Monday and Tuesday as stored day strings; the cancelled dialog below must leave this set
        // unchanged.
        Set<String> days = new HashSet<>(Arrays.asList("1", "2"));
        prefs.edit().putBoolean("restart", true).putStringSet("dies", days).commit();
        SettingsActivity a = open();
        assertEquals("demo", ((TextView) a.findViewById(R.id.etUser)).getText().toString());
        ((TextView) a.findViewById(R.id.etInicio)).setText("7200");
        ((Spinner) a.findViewById(R.id.spOrientation)).setSelection(2);
        // A day ticked in its dialog (Tuesday), then cancelled, is not kept.
        a.findViewById(R.id.btnDays).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 is the day the existing comment calls Tuesday; ticking it and then cancelling
        // must not reach the saved set.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        a.findViewById(R.id.btnSave).performClick();
        // Runs work the save posted to the main looper before the stored values and started
        // components are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("3600", prefs.getString("inicio", null));
        assertEquals("portrait", prefs.getString("screen_orientation", null));
        assertEquals("http://127.0.0.1:9/", prefs.getString("url", null));
        assertEquals(days, prefs.getStringSet("dies", null));
        boolean restartArmed = false;
        // Scans every scheduled alarm for one whose PendingIntent targets RestartAlarmReceiver;
        // restart was set to true, so saving must arm it.
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            restartArmed |= al.operation != null && RestartAlarmReceiver.class.getName()
                    .equals(next(shadowOf(al.operation).getSavedIntent()));
        }
        assertTrue(restartArmed);
        assertEquals(AutoStartUp.class.getName(), next(shadowOf(app).getNextStartedService()));
        assertEquals(PlayerActivity.class.getName(), next(shadowOf(a).getNextStartedActivity()));
    }

    @Test
    public void idleTimerReturnsToThePlayerAndCancelToMain() {
        SettingsActivity a = open();
        // Two minutes with no input lets the idle timer send the screen back to the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(PlayerActivity.class.getName(), next(shadowOf(a).getNextStartedActivity()));
        a.findViewById(R.id.btnCancel).performClick();
        assertEquals(MainActivity.class.getName(), next(shadowOf(a).getNextStartedActivity()));
    }

    @Test
    public void wifiDialogRunsTheScriptInTheDeviceShell() throws Exception {
        SettingsActivity a = open();
        // The dialog's EditTexts are gathered by collect in view-tree order: the first is the
        // SSID, the second the password.
        a.findViewById(R.id.btnConfigureWifi).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        collect(d.getWindow().getDecorView(), fields);
        // nanoTime makes the SSID unique, so searching the whole su log from 0 can only match this
        // run's script.
        fields.get(0).setText("Lab Net " + System.nanoTime());
        // The apostrophe tests shell quoting: it's must appear as 'it'\''s', closing the quote,
        // adding an escaped quote and reopening.
        fields.get(1).setText("it's");
        String ssid = fields.get(0).getText().toString();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The success toast is formatted with the SSID, which marks the script as sent.
        assertTrue(TestServer.await(() -> String.format(a.getString(R.string.wifi_configure_ok), ssid)
                .equals(ShadowToast.getTextOfLatestToast())));
        String script = TestServer.suLogSince(0);
        assertTrue(script.contains("wpa_cli set_network $NID ssid '\"" + ssid + "\"'"));
        // The password is wrapped in double quotes inside the single-quoted shell word, as wpa_cli
        // expects for a quoted psk.
        assertTrue(script.contains("psk '\"it'\\''s\"'"));
    }

    @Test
    public void kioskModeIsLockedWhileTheLicenceIsExpired() throws Exception {
        // The heartbeat reply marks the licence expired before the screen is built, so the buttons
        // read that state when they are set up.
        LicenseGuard.handleHeartbeatResponse(app, new JSONObject("{\"license_expired\":1}"));
        SettingsActivity a = open();
        assertFalse(a.findViewById(R.id.btnKioskPlaylist).isEnabled());
        assertFalse(a.findViewById(R.id.btnKioskWeb).isEnabled());
        // Offline mode stays open while the playlist and web modes are locked.
        assertTrue(a.findViewById(R.id.btnKioskOffline).isEnabled());
        assertTrue(a.findViewById(R.id.tvKioskLicenseExpired).isShown());
    }

    @Test
    public void lockdownGoesOnAndOffFromTheAdminScreenThroughSu() {
        // Mark in the shared su log; every search below only looks at commands written after it.
        long from = TestServer.SU_LOG.length();
        SettingsActivity a = open();
        // The partial lockdown: the switch, saved.
        ((CompoundButton) a.findViewById(R.id.swKioskLockdown)).setChecked(true);
        a.findViewById(R.id.btnSave).performClick();
        // Turning the switch on and saving must send the immersive policy; turning it off and
        // saving sends null* to clear it.
        assertTrue(TestServer.await(() -> TestServer.suLogSince(from).contains("'policy_control' 'immersive.full=*'")));
        ((CompoundButton) a.findViewById(R.id.swKioskLockdown)).setChecked(false);
        a.findViewById(R.id.btnSave).performClick();
        assertTrue(TestServer.await(() -> TestServer.suLogSince(from).contains("'policy_control' 'null*'")));

        // The full lockdown asks first, then disables SystemUI and offers a reboot (answered later).
        TextView full = a.findViewById(R.id.btnKioskFullLockdown);
        // The first click asks for confirmation; the positive button disables SystemUI and the
        // label then flips to the disable text.
        full.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestServer.await(() -> a.getString(R.string.kiosk_full_lockdown_disable)
                .equals(full.getText().toString())));
        assertTrue(TestServer.suLogSince(from).contains("'pm' 'disable' 'com.android.systemui'"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        full.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestServer.await(() -> a.getString(R.string.kiosk_full_lockdown_enable)
                .equals(full.getText().toString())));
        assertTrue(TestServer.suLogSince(from).contains("'pm' 'enable' 'com.android.systemui'"));
    }

    /**
     * Depth-first walk that appends every EditText, so the order of the result follows the dialog
     * layout.
     */
    private static void collect(android.view.View v, java.util.List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
