/*
 * Covers SettingsUser, the user settings screen: first-run defaults, the server check with a save,
 * and the language pick. Passcodes are seeded as SHA-256 hashes in SecurePrefs, the same form the
 * save writes back. The server check runs against a TestServer opened in try-with-resources so it
 * is closed even when an assertion fails. The @After hook resets the application locales to an
 * empty list so the Catalan pick does not carry into later tests.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The user settings screen (SettingsUser): first run, server check, save, language. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUserJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void defaultLocale() {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
    }

    /** Manual setup on a fresh device: MainActivity has already seeded the passcodes. */
    @Test
    public void freshDeviceGetsTheFirstRunDefaults() {
        // Seeds both hashed passcodes, the state the setup screen finds on a fresh device.
        SecurePrefs.get(app).edit().putString("contrassenya_settings", HmacHelper.sha256("2016"))
                .putString("contraUser_settings", HmacHelper.sha256("0000")).commit();
        // Building the screen alone must fill the defaults: the server URL, a time_image of "20"
        // and all seven days.
        Robolectric.buildActivity(SettingsUser.class).setup();
        assertEquals("https://player.example/", prefs.getString("url", null));
        assertEquals("20", prefs.getString("time_image", null));
        assertEquals(7, prefs.getStringSet("dies", null).size());
    }

    @Test
    public void serverCheckThenSaveStoresAndStarts() throws Exception {
        try (TestServer server = new TestServer().reply("esticViu", "{\"status\":0}")) {
            // The server URL is stored before the screen is built, so the check goes to this
            // server.
            prefs.edit().putString("url", server.url()).commit();
            SettingsUser a = Robolectric.buildActivity(SettingsUser.class).setup().get();
            ((EditText) a.findViewById(R.id.etUsuario)).setText("demo");
            ((EditText) a.findViewById(R.id.etIdDisp)).setText("TAB1");
            EditText pwd = a.findViewById(R.id.etPwdSet);
            // Focus, text, then loss of focus: leaving the password field is what starts the
            // server check.
            pwd.requestFocus();
            pwd.setText("4321");
            pwd.clearFocus();
            TextView server_row = a.findViewById(R.id.tvServidor);
            // The status row turns to OK once the esticViu reply arrives; the call must carry the
            // typed user.
            assertTrue(TestServer.await(() -> "OK".contentEquals(server_row.getText())));
            assertTrue(server.callsWith("accio=esticViu").get(0).line.contains("usr=demo"));

            // Saving stores the ref and the hash of the new user passcode, then starts the service
            // and the player.
            a.findViewById(R.id.btnGuardar).performClick();
            assertEquals("TAB1", prefs.getString("num_serie", null));
            assertEquals(HmacHelper.sha256("4321"), SecurePrefs.get(app).getString("contraUser_settings", null));
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(AutoStartUp.class.getName(), service.getComponent().getClassName());
            assertEquals(PlayerActivity.class.getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void languagePickStoresAndAppliesTheLocale() {
        prefs.edit().putString("url", "http://127.0.0.1:9/").commit();
        SettingsUser a = Robolectric.buildActivity(SettingsUser.class).setup().get();
        ((Spinner) a.findViewById(R.id.spinnerLang)).setSelection(2);
        // One second of main-looper time lets the selection listener run and post its toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ca", prefs.getString("agent_lang", null));
        assertEquals("ca", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals(a.getString(R.string.lang_restart_required), ShadowToast.getTextOfLatestToast());
    }
}
