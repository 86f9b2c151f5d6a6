/*
 * Runs AutoStartUp against the local test server and checks the orders in its replies. stop_player
 * ends playback and is followed by a relaunch report; force_reinici is read back before any
 * reboot; actualitzar and OTA offers reach pm install only after their checksum matches;
 * screen_power acts on the player window. setUp pairs the device with half-minute poll and batec
 * values and records where TestServer.SU_LOG ends, so su commands are read only from this test on.
 * Tests wait with TestServer.await and move the main looper's clock to reach later polls.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.zip.CRC32;

/** The orders in the server's replies, from the service's own start: playlist orders, screen power, OTA update. */
@RunWith(RobolectricTestRunner.class)
public class ServerOrdersJobTest {

    /**
     * The only body whose CRC and SHA-256 the tests offer as correct.
     */
    private static final byte[] APK = "an update".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private long suLogFrom;
    private TestServer server;
    private File media;
    /**
     * The player built by the test, kept so tearDown can take it down.
     */
    private ActivityController<PlayerActivity> launched;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        media = TestServer.mediaFolder(app);
        server.pair(app).putString("batec", "0.5").putString("sync_playlist", "0.5")
                .putString("folder_settings", media.getAbsolutePath()).commit();
        // Log length before this test, so suLogSince shows only what this test sent to su.
        suLogFrom = TestServer.SU_LOG.length();
    }

    @After
    public void tearDown() {
        // The player goes, as when the app ends (the next test's service may start one again).
        if (launched != null) launched.pause().stop().destroy();
        server.close();
    }

    private PlayerActivity startPlayer(Intent launch) {
        launched = Robolectric.buildActivity(PlayerActivity.class, launch).setup();
        return launched.get();
    }

    private void startService() {
        Robolectric.buildService(AutoStartUp.class).create().startCommand(0, 1);
    }

    private void playlist(String orders) {
        // Reply with an empty file list; orders follow "fitxers" directly, so they must begin with
        // a comma.
        server.reply("playlist", "{\"error\":0,\"playlist_nom\":\"p\",\"fitxers\":[]" + orders + "}");
    }

    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next poll, half a minute later (sync_playlist 0.5). */
    private void nextPoll() {
        int n = server.callsWith("accio=playlist").size();
        // 31 seconds passes the half-minute poll interval.
        pass(31_000);
        assertTrue(TestServer.await(() -> server.callsWith("accio=playlist").size() > n));
    }

    /** The next started activity of this class. */
    private Intent started(Class<?> cls) {
        // Drains started activities until one of this class; any passed over are lost for later
        // calls.
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private static long crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return c.getValue();
    }

    @Test
    public void stopPlayerStopsThePlayerAndItsEndRelaunchesTheAppAndReportsIt() {
        // A stop order with no files, so the player started from the reply keeps retrying the
        // empty list.
        playlist(",\"stop_player\":1");
        startService();
        PlayerActivity player = startPlayer(started(PlayerActivity.class));
        assertTrue(TestServer.await(() -> prefs.getInt("pref_stop_player", 0) == 1));
        // The empty list's next turn meets the order: playback ends.
        pass(PlayerActivity.EMPTY_RETRY_MS);
        assertTrue(player.isFinishing());

        playlist(",\"stop_player\":0");
        nextPoll();
        // Clearing the order makes the service relaunch the app after RELAUNCH_DELAY_MS.
        assertTrue(TestServer.await(() -> prefs.getInt("pref_stop_player", 1) == 0));
        pass(RemoteRestart.RELAUNCH_DELAY_MS);
        Intent ui = started(MainActivity.class);
        assertNotNull(ui);
        // The relaunched app reports the restart once it is up.
        assertTrue(server.callsWith("reinici=1").isEmpty());
        // Creating MainActivity with the relaunch intent triggers the report: a keep-alive call
        // and one carrying reinici=1.
        Robolectric.buildActivity(MainActivity.class, ui).setup();
        assertTrue(TestServer.await(() -> !server.callsWith("accio=esticViu").isEmpty()
                && !server.callsWith("reinici=1").isEmpty()));
    }

    @Test
    public void aForcedRestartStillSetWhenReadBackDoesNotReboot() {
        // The root check first, as the service's own start does it.
        DeviceReboot.whenKnown(app, cap -> { });
        // Waits until the capability is known, so it is already settled when the service starts.
        assertTrue(TestServer.await(() -> DeviceReboot.capabilityIfKnown(app) != null));
        // Keep-alive replies answer with status 0.
        server.reply("esticViu", "{\"status\":0}");
        playlist(",\"force_reinici\":1");
        startService();
        // Acknowledged, then read back: the server still has the order set, so no reboot is decided
        // (a decided one holds the 30-min brake before anything reaches su).
        assertTrue(TestServer.await(() -> server.callsWith("reinici=1").size() == 1
                && server.callsWith("accio=playlist").size() == 2 && AppLogger.getAll().contains("not rebooting")));
        // No brake refusal is recorded, since no reboot was decided.
        assertNull(DeviceReboot.brakeRefusal(app));
    }

    @Test
    public void actualitzarFetchesTheApkAndOnlyOneWithTheGivenCrcReachesPmInstall() throws Exception {
        File apk = new File(media, "promo-release.apk");
        // The first download is corrupt, so its CRC differs from apk_crc.
        server.reply("descarregar_apk.php", "corrupted in transit".getBytes(StandardCharsets.UTF_8));
        playlist(",\"actualitzar\":1,\"apk_crc\":" + crc(APK));
        startService();
        // The failure shows the downloadFailed toast.
        assertTrue(TestServer.await(() -> app.getString(R.string.downloadFailed)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, server.callsWith("descarregar_apk.php").size());
        // Nothing is left at the target path after the failed check.
        assertFalse(apk.exists());

        server.reply("descarregar_apk.php", APK);
        nextPoll();
        // The su log quotes each argument of the install command separately; the path is the one
        // in the media folder.
        assertTrue(TestServer.await(() -> TestServer.suLogSince(suLogFrom).contains("'pm' 'install' '-r' '" + apk.getAbsolutePath() + "'")));
    }

    @Test
    public void screenPowerFromThePanelDarkensThePlayerAndWakesItAgain() {
        playlist(",\"screen_power\":\"off\"");
        startService();
        PlayerActivity player = startPlayer(started(PlayerActivity.class));
        WindowManager.LayoutParams lp = player.getWindow().getAttributes();
        // Off clears keep-screen-on and sets the window to the dark screen's brightness.
        assertTrue(TestServer.await(() -> (lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0
                && lp.screenBrightness == ScheduledOffActivity.BRIGHTNESS));
        // The system puts the display to sleep at its own timeout.
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Marks the display asleep and drops existing wake locks, so any lock seen later was taken
        // by the on order.
        shadowOf(pm).setIsInteractive(false);
        ShadowPowerManager.clearWakeLocks();

        playlist(",\"screen_power\":\"on\"");
        nextPoll();
        // On restores keep-screen-on, returns brightness to the system setting and takes a wake
        // lock tagged "rds:screen".
        assertTrue(TestServer.await(() -> (lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
                && lp.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                && ShadowPowerManager.getLatestWakeLock() != null));
        assertEquals("rds:screen", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
    }

    @Test
    public void anOtaUpdateIsFetchedAndOnlyOneWithItsSha256IsHandedToPmInstall() throws Exception {
        // Hex SHA-256 of APK, the value the second offer sends.
        String sha = UsbFileVerifier.toHex(MessageDigest.getInstance("SHA-256").digest(APK));
        server.reply("ota.apk", APK);
        // The offer comes in the gps reply; 64 characters of "ab" repeated do not match APK's
        // hash.
        server.reply("gps", "{\"status\":0,\"update_available\":{\"version\":\"2.7.0\",\"url\":\"" + server.url()
                + "ota.apk\",\"sha256\":\"" + "ab".repeat(32) + "\"}}");
        // The system's part: its parser reads the downloaded archive as this app's own package.
        File good = new File(app.getCacheDir(), "ota-2.7.1.apk");
        // Only ota-2.7.1.apk, named after the second offer's version, is given package info.
        PackageInfo own = new PackageInfo();
        own.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(good.getAbsolutePath(), own);
        startService();
        // The first offer's hash does not match what comes down: dropped, nothing installed.
        assertTrue(TestServer.await(() -> AppLogger.getAll().contains("SHA-256 mismatch")));
        // One fetch for the first offer, and its file does not stay in the cache.
        assertEquals(1, server.callsWith("ota.apk").size());
        assertFalse(new File(app.getCacheDir(), "ota-2.7.0.apk").exists());

        // The next offer carries the right hash (in capitals: it is compared case-blind).
        server.reply("gps", "{\"status\":0,\"update_available\":{\"version\":\"2.7.1\",\"url\":\"" + server.url()
                + "ota.apk\",\"sha256\":\"" + sha.toUpperCase() + "\"}}");
        // Over half a minute, so a gps reply with the second offer is read.
        pass(31_000);
        assertTrue(TestServer.await(() -> TestServer.suLogSince(suLogFrom).contains("'pm' 'install' '-r' '" + good.getAbsolutePath() + "'")));
        // The rejected 2.7.0 file never reached su.
        assertFalse(TestServer.suLogSince(suLogFrom).contains("ota-2.7.0"));
        // The stand-in shell answers no "Success": the system's installer screen takes the update over.
        assertTrue(TestServer.await(() -> {
            // OtaInstallActivity must get the downloaded file's path under apk_path.
            Intent confirm = started(OtaInstallActivity.class);
            return confirm != null && good.getAbsolutePath().equals(confirm.getStringExtra("apk_path"));
        }));
    }
}
