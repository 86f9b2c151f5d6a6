/*
 * Covers first start and pairing: MainActivity's routing, PairingActivity's code and QR flow, the
 * passcode menu with its lockout, the exit menu, WelcomeActivity and the store-version check.
 * setUp resets PlayerStart, records a passcode success and seeds the two hashed passcodes, and
 * paired() writes a device's pairing preferences when a test needs one. Activities and services
 * started by the code under test are read from the ShadowApplication queue, where every read
 * consumes an entry, so tests drain it before the step they check. ticking advances the main
 * looper while polling, which is what lets delayed callbacks such as the pairing poll fire; plain
 * TestServer.await does not move that clock.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** First start and pairing, the main screen, its menu, the welcome card, the store check. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication sa = shadowOf(app);

    // MainActivity looks its version up on the store at every start: keep that lookup on 127.0.0.1.
    @BeforeClass
    public static void storeOutOfReach() {
        // https traffic through the JVM's default proxy settings goes to port 9 on the loopback
        // address; the AfterClass hook clears both properties for later test classes.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
    }

    @AfterClass
    public static void storeBack() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Before
    public void setUp() {
        // Clears PlayerStart's state so a player launch from one test does not affect the next.
        PlayerStart.resetForTest();
        // Each test starts from a recorded successful entry, before the lockout test's five wrong
        // codes.
        PasscodeLockout.recordSuccess(app);
        // the codes MainActivity seeds at its first start
        SecurePrefs.get(app).edit().putString("contrassenya_settings", HmacHelper.sha256("2016"))
                .putString("contraUser_settings", HmacHelper.sha256("0000")).commit();
    }

    /**
     * inicio is stored as a string and IP geolocation is turned off, alongside the url, user and
     * ref a paired device needs.
     */
    private void paired(String url, String inicio) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", url)
                .putString("usuari", "demo").putString("num_serie", "TAB1").putString("inicio", inicio)
                .putBoolean("ip_geolocation", false).commit();
    }

    /** Waits while the main looper's clock runs on, as it does on a device. */
    private static boolean ticking(BooleanSupplier c) {
        return TestServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return c.getAsBoolean();
        });
    }

    private Class<?> nextActivity() {
        // Pops the next started activity from the shadow queue; each call consumes one, and null
        // means none is left.
        Intent i = sa.getNextStartedActivity();
        return i == null ? null : classOf(i.getComponent());
    }

    /**
     * Turns the component into a Class so it can be compared with class literals; an unknown class
     * name becomes an IllegalStateException.
     */
    private static Class<?> classOf(ComponentName c) {
        try {
            return Class.forName(c.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void unpairedStartPairsThroughTheQrCodeAndOpensThePlayer() throws Exception {
        try (TestServer server = new TestServer()) {
            // Only the URL is stored, with no user or ref, so MainActivity must finish at once and
            // hand over to PairingActivity.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", server.url()).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(main.isFinishing());
            assertEquals(PairingActivity.class, nextActivity());

            // poll_interval 1 keeps polling fast; the expired poll reply below must make the
            // screen ask start.php for a new code.
            server.reply("start.php", "{\"pair_code\":\"P1\",\"user_code\":\"ABC123\","
                    + "\"claim_url\":\"http://127.0.0.1/claim?code=P1\",\"poll_interval\":1}");
            server.reply("poll.php", "{\"status\":\"expired\"}");
            PairingActivity p = Robolectric.buildActivity(PairingActivity.class).setup().get();
            TextView code = p.findViewById(R.id.tvUserCode);
            // The user code reaches the screen after the start.php reply, and a QR drawable must
            // be set by then.
            assertTrue(ticking(() -> "ABC123".contentEquals(code.getText())));
            assertNotNull(((ImageView) p.findViewById(R.id.ivQr)).getDrawable());
            // an expired code asks for a new one
            assertTrue(ticking(() -> server.callsWith("start.php").size() >= 2));
            // A claimed reply carries the user, ref and company id that pairing must store.
            server.reply("poll.php", "{\"status\":\"claimed\",\"usr\":\"demo\",\"ref\":\"TAB9\",\"empresa_id\":\"7\"}");
            assertTrue(ticking(p::isFinishing));

            android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            assertEquals("demo", prefs.getString("usuari", ""));
            assertEquals("TAB9", prefs.getString("num_serie", ""));
            assertEquals(server.url(), prefs.getString("url", ""));
            assertEquals("7", prefs.getString("empresa", ""));
            // Pairing stores inicio as "60", the test's expected value after a claim.
            assertEquals("60", prefs.getString("inicio", ""));
            assertEquals(AutoStartUp.class, classOf(sa.getNextStartedService().getComponent()));
            java.util.List<Class<?>> started = new java.util.ArrayList<>();
            // Drains the queue into a list, since the player need not be the first activity
            // started.
            for (Class<?> c; (c = nextActivity()) != null; ) started.add(c);
            assertTrue(started.toString(), started.contains(PlayerActivity.class));
        }
    }

    @Test
    public void manualSetupNeedsTheCodeOnlyOnAPairedDevice() throws Exception {
        try (TestServer server = new TestServer()) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", server.url()).commit();
            PairingActivity p = Robolectric.buildActivity(PairingActivity.class).setup().get();
            // Empties the queue of anything setup started, so the next read sees only the button's
            // effect.
            while (sa.getNextStartedActivity() != null) { }
            // On an unpaired device manual entry opens SettingsUser directly, with no code asked.
            p.findViewById(R.id.btnManualEntry).performClick();
            assertEquals(SettingsUser.class, nextActivity());

            paired(server.url(), "600");
            p = Robolectric.buildActivity(PairingActivity.class).setup().get();
            while (sa.getNextStartedActivity() != null) { }
            p.findViewById(R.id.btnManualEntry).performClick();
            // On a paired device nothing starts yet; the passcode dialog comes first, and the
            // admin code "2016" seeded in setUp opens SettingsActivity.
            assertNull(nextActivity());
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            findEdit(d.getWindow().getDecorView()).setText("2016");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SettingsActivity.class, nextActivity());
        }
    }

    /**
     * Depth-first search returning the first EditText in the dialog, or null when there is none.
     */
    private static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /**
     * Queues the esticViu reply, notes the call count, builds a new MainActivity and waits for a
     * newer call and a non-empty status; the await result is ignored, so on timeout the current
     * text is returned.
     */
    private String statusFor(TestServer server, String reply) {
        server.reply("esticViu", reply);
        int before = server.callsWith("accio=esticViu").size();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = m.findViewById(R.id.textView);
        TestServer.await(() -> server.callsWith("accio=esticViu").size() > before && status.getText().length() > 0);
        return status.getText().toString();
    }

    @Test
    public void pairedStartShowsTheHeartbeatReplyAndLaunchesThePlayer() throws Exception {
        try (TestServer server = new TestServer()) {
            paired(server.url(), "0");
            // pref_stop_player 1 is set, so after the heartbeat no player activity may be
            // launched.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_stop_player", 1).commit();
            // A bare "0" reply and a {"status":0} object both map to dispo_ok; a bad signature and
            // status 1 map to their own messages.
            assertEquals(app.getString(R.string.dispo_ok), statusFor(server, "0"));
            // The first heartbeat of a start carries inici=1.
            assertTrue(server.callsWith("accio=esticViu").get(0).line.contains("inici=1"));
            assertEquals(AutoStartUp.class, classOf(sa.getNextStartedService().getComponent()));
            // the server stopped the player: nothing is launched
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(nextActivity());

            assertEquals(app.getString(R.string.dispo_ok), statusFor(server, "{\"status\":0}"));
            assertEquals(app.getString(R.string.error_invalid_token),
                    statusFor(server, "{\"status\":0,\"msg\":\"invalid signature\"}"));
            assertEquals(app.getString(R.string.dispo_no_autorizado), statusFor(server, "{\"status\":1}"));

            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_stop_player", 0).commit();
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PlayerActivity.class, nextActivity());

            // With no active network the status reads dispo_fail as soon as setup returns, with
            // nothing awaited.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(app.getString(R.string.dispo_fail), ((TextView) m.findViewById(R.id.textView)).getText().toString());
        }
    }

    private MainActivity passcodeForm() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings menu item shows the passcode form on the main screen.
        shadowOf(m).clickMenuItem(R.id.action_settings);
        return m;
    }

    private static void typeCode(MainActivity m, String code) {
        ((TextView) m.findViewById(R.id.passwordedittext)).setText(code);
        m.findViewById(R.id.submitbutton).performClick();
    }

    @Test
    public void menuPasscodeOpensTheSettingsItUnlocksAndLocksOutAfterFiveWrong() {
        paired("http://127.0.0.1:9/", "600");
        MainActivity m = passcodeForm();
        // The admin code opens SettingsActivity and the user code opens SettingsUser.
        typeCode(m, "2016");
        assertEquals(SettingsActivity.class, nextActivity());
        typeCode(m, "0000");
        assertEquals(SettingsUser.class, nextActivity());
        // Four wrong codes only toast password_incorrect; the fifth locks entry for 30, and then
        // even the right code starts nothing.
        for (int i = 0; i < 4; i++) typeCode(m, "9999");
        assertEquals(app.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
        typeCode(m, "9999");
        assertEquals(app.getString(R.string.passcode_locked, 30), ShadowToast.getTextOfLatestToast());
        typeCode(m, "2016");
        assertNull(nextActivity());
    }

    @Test
    public void menuExitGoesToTheChosenLauncherAndStopsTheService() {
        paired("http://127.0.0.1:9/", "600");
        TestServer.stockLauncherIsHome(app);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (sa.getNextStartedActivity() != null) { }
        shadowOf(m).clickMenuItem(R.id.action_exit);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first entry of the exit dialog's launcher list, the stock launcher made home
        // above.
        shadowOf(d.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.launcher", sa.getNextStartedActivity().getComponent().getPackageName());
        assertTrue(OperatorExit.isSet(app));
        assertEquals(AutoStartUp.class, classOf(sa.getNextStoppedService().getComponent()));
        assertTrue(m.isFinishing());
        // Clears the operator-exit flag so it does not carry into later tests.
        OperatorExit.clear(app, "test");
    }

    @Test
    public void welcomeCardClosesOnceTheDeviceIsPaired() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Two seconds unpaired: the card stays; after pairing it must finish within the next two
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(w.isFinishing());
        paired("http://127.0.0.1:9/", "600");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(w.isFinishing());
    }

    @Test
    public void aDifferentStoreVersionSyncsTheGoogleAccount() throws Exception {
        paired("http://127.0.0.1:9/", "600");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Account account = new Account("owner@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The permission lets the check read the device's accounts.
        sa.grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        String installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The installed version and a null store version both leave calendar sync off; only a
        // differing version turns it on and requests one sync.
        MainActivity.compareStoreVersion(m, installed);
        MainActivity.compareStoreVersion(m, null);
        assertFalse(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
        MainActivity.compareStoreVersion(m, "99.0");
        assertTrue(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
        assertEquals(1, ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncRequests);
    }
}
