/*
 * Drives the playlist service end to end against a local test server. setUp pairs the device, sets
 * a poll of "0.5" and the media folder, and answers downloads with MEDIA unless a test replies
 * otherwise. Each test scripts a playlist reply, starts AutoStartUp, then waits with
 * TestServer.await for files, preferences or logged requests, and advances the main looper to
 * reach later polls. The checks cover downloads verified against CRC markers, refusal of a name
 * outside the folder, the free-space stop, the disk-full cooldown, panel settings written to
 * preferences, and kiosk screens started from the reply.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.CRC32;

/** The playlist loop: sync and download, disk full, panel settings, kiosk mode from the server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSyncJobTest {

    /**
     * Default download body; tests compute the CRC their items promise from these same bytes, so a
     * download of MEDIA passes its check.
     */
    private static final byte[] MEDIA = "not really a picture".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private TestServer server;
    private File media;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        media = TestServer.mediaFolder(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit rather than apply, so the values are on disk before the service reads them; "0.5"
        // is the half-minute poll that nextPoll steps over.
        server.pair(app).putString("sync_playlist", "0.5").putString("folder_settings", media.getAbsolutePath())
                .commit();
        // Default body for every download; tests needing another body register a more specific
        // reply or replace this one.
        server.reply("descargar_video.php", MEDIA);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * One playlist entry as the server sends it, with size under "mida" and CRC under "crc", both
     * as strings: item(1, "a.png", 20, 5) gives
     * {"id":1,"fitxer":"a.png","mida":"20","crc":"5","temps":"10"}.
     */
    private static String item(int id, String name, long size, long crc) {
        return "{\"id\":" + id + ",\"fitxer\":\"" + name + "\",\"mida\":\"" + size + "\",\"crc\":\"" + crc
                + "\",\"temps\":\"10\"}";
    }

    /**
     * CRC32 of the bytes as an unsigned value in a long, the form the items and the ".ok" markers
     * carry.
     */
    private static long crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return c.getValue();
    }

    /**
     * Items are spliced into "fitxers", and an empty string gives an empty list; extra follows
     * "playlist_nom" directly, so it must start with a comma, e.g. ",\"kiosk_mode\":\"web\"".
     */
    private void playlist(String items, String extra) {
        server.reply("playlist", "{\"error\":0,\"playlist_nom\":\"p\"" + extra + ",\"fitxers\":[" + items + "]}");
    }

    /**
     * Creates the service and delivers one start command, which begins the poll loop that the
     * tests observe through the server's call log.
     */
    private AutoStartUp startService() {
        return Robolectric.buildService(AutoStartUp.class).create().startCommand(0, 1).get();
    }

    /** The next poll, half a minute later (sync_playlist 0.5). */
    private void nextPoll() {
        // Counting first means the wait below succeeds only on a poll made after the clock moves,
        // not on one already logged.
        int n = server.callsWith("accio=playlist").size();
        // 31 seconds passes the 30-second interval with a one-second margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(TestServer.await(() -> server.callsWith("accio=playlist").size() > n));
    }

    private Intent startedActivity(Class<?> cls) {
        return started(cls, null);
    }

    /** The next started activity (or service, with a null extra) of this class, with this extra when given. */
    private Intent started(Class<?> cls, String extra) {
        // The search drains the recorded queue, so intents skipped on the way are gone for later
        // calls. Services are read only when AutoStartUp is asked for with no extra; every other
        // call reads started activities.
        Intent i;
        while ((i = extra != null || cls != AutoStartUp.class ? shadowOf(app).getNextStartedActivity()
                : shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(i.getComponent().getClassName()) && (extra == null || i.hasExtra(extra))) return i;
        }
        return null;
    }

    @Test
    public void pollDownloadsEachItemChecksItAndWritesThePlaylistOnceAllAreThere() throws Exception {
        // Both names start with "sea.", so each must be matched by its own marker: sea.png against
        // MEDIA's CRC, sea.v2.mp4 against the clip's.
        long crc = crc(MEDIA);
        byte[] clip = "a clip of the same name".getBytes(StandardCharsets.UTF_8);
        server.reply("descargar_video.php?video=sea.v2.mp4", clip);
        playlist(item(1, "sea.png", MEDIA.length, crc) + "," + item(2, "sea.v2.mp4", clip.length, crc(clip)), "");
        startService();
        // Both markers plus the status-1 report mean the first poll has finished its downloads.
        assertTrue(TestServer.await(() -> new File(media, "sea.png.ok").exists()
                && new File(media, "sea.v2.mp4.ok").exists() && !server.callsWith("estat=1").isEmpty()));
        // The playlist request carries a "sig=" parameter.
        assertTrue(server.callsWith("accio=playlist").get(0).line.contains("sig="));
        // Images and videos are fetched under different query keys, each exactly once.
        assertEquals(1, server.callsWith("descargar_video.php?imatge=sea.png").size());
        assertEquals(1, server.callsWith("descargar_video.php?video=sea.v2.mp4").size());
        // The marker's content is the item's CRC written in decimal.
        assertEquals(String.valueOf(crc), new String(Files.readAllBytes(new File(media, "sea.png.ok").toPath())));
        assertEquals(1, server.callsWith("estat=1").size());
        // All items are present, yet the playlist file is not written during the poll that
        // downloaded them.
        assertFalse(new File(app.getFilesDir(), "playlist.txt").exists());

        // Next poll: both kept (each by its own marker, though both names start "sea."), the list
        // written and status 3 reported.
        nextPoll();
        assertTrue(TestServer.await(() -> !server.callsWith("estat=3").isEmpty()));
        // Still two download calls in total, so the second poll fetched nothing again.
        assertEquals(2, server.callsWith("descargar_video.php").size());
        assertTrue(new File(app.getFilesDir(), "playlist.txt").exists());
    }

    @Test
    public void aWrongCrcIsDeletedAndFetchedAgainAndANameLeavingTheFolderIsRefused() throws Exception {
        // The local copy's marker holds an older CRC, and the server first sends bytes of another CRC.
        Files.write(new File(media, "sea.png").toPath(), new byte[] {1, 2, 3});
        // Marker content "7" differs from the item's CRC, so the existing three-byte copy cannot
        // be kept.
        Files.write(new File(media, "sea.png.ok").toPath(), "7".getBytes(StandardCharsets.UTF_8));
        // Replaces the default body so the first fetch fails its CRC check.
        server.reply("descargar_video.php", "corrupted in transit!".getBytes(StandardCharsets.UTF_8));
        // "../escape.png" resolves outside the media folder; it has size 3 and CRC 1.
        playlist(item(1, "sea.png", MEDIA.length, crc(MEDIA)) + "," + item(2, "../escape.png", 3, 1), "");
        startService();
        // The bad body is checked and dropped before the next poll's download starts.
        assertTrue(TestServer.await(() -> server.callsWith("descargar_video.php").size() == 1
                && AppLogger.getAll().contains("sea.png CRC expected=" + crc(MEDIA) + " got="
                        + crc("corrupted in transit!".getBytes(StandardCharsets.UTF_8)) + " MISMATCH")
                && !new File(media, "sea.png").exists()));
        // The marker goes with the file, so the next poll does not take the item as present.
        assertFalse(new File(media, "sea.png.ok").exists());
        // The escaping name is never requested from the server, nor written beside the folder.
        assertTrue(server.callsWith("escape").isEmpty());
        assertFalse(new File(media.getParentFile(), "escape.png").exists());

        // Correct bytes now, so the second poll's download passes the check.
        server.reply("descargar_video.php", MEDIA);
        nextPoll();
        assertTrue(TestServer.await(() -> new File(media, "sea.png.ok").exists()));
        // The size equals MEDIA's length, showing the new body replaced the three old bytes.
        assertEquals(MEDIA.length, new File(media, "sea.png").length());
        // A list with a name outside the folder is never written as the playlist.
        nextPoll();
        // Even with sea.png present and verified, the refused entry keeps the list from being
        // written.
        assertFalse(new File(app.getFilesDir(), "playlist.txt").exists());
    }

    @Test
    public void anItemLargerThanTheFreeSpaceStopsTheLoopAndShowsTheBytes() {
        // The media folder reports 100 blocks, 2 free and 2 available, so free space is two
        // blocks.
        ShadowStatFs.registerStats(media, 100, 2, 2);
        long free = 2L * ShadowStatFs.BLOCK_SIZE;
        // Over 2 GB: the size is read as a long.
        playlist(item(1, "big.mp4", 3_000_000_000L, 5), "");
        startService();
        // Status 1 is still reported before the space check stops the loop.
        assertTrue(TestServer.await(() -> !server.callsWith("estat=1").isEmpty()));
        // The player gets the item's size under bytesFile and the free space under bytesAvailable.
        Intent player = started(PlayerActivity.class, "bytesFile");
        assertNotNull(player);
        // 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so an int read could not return
        // it intact.
        assertEquals(3_000_000_000L, player.getLongExtra("bytesFile", -1));
        assertEquals(free, player.getLongExtra("bytesAvailable", -1));
        // Nothing is downloaded once space is short.
        assertTrue(server.callsWith("descargar_video.php").isEmpty());
        // The poll loop is stopped: the heartbeat a minute on reaches the server, two polls would have too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(TestServer.await(() -> server.callsWith("accio=gps").size() >= 2));
        // 61 seconds would cover two more half-minute polls, so a count of 1 means none ran.
        assertEquals(1, server.callsWith("accio=playlist").size());
    }

    @Test
    public void theDiskFullCooldownHoldsEveryDownload() {
        // The cooldown ends a minute from now, longer than the 31 seconds nextPoll advances, so
        // both polls fall inside it.
        prefs.edit().putLong("disk_full_until", System.currentTimeMillis() + 60_000L).commit();
        // The crash_reports switch is read from the reply before the downloads: it marks the reply as handled.
        playlist(item(1, "sea.png", MEDIA.length, crc(MEDIA)), ",\"crash_reports\":{\"enabled\":false}");
        startService();
        // The switch turning false shows the first reply was processed.
        assertTrue(TestServer.await(() -> !prefs.getBoolean("crash_reports_enabled", true)));
        // What that reply asked of the server goes out before the next poll does.
        nextPoll();
        // No status report of any kind and no download while the cooldown holds.
        assertTrue(server.callsWith("estat=").isEmpty());
        assertTrue(server.callsWith("descargar_video.php").isEmpty());
    }

    @Test
    public void panelSettingsApplyAndTheServiceRestartsWithNewIntervals() {
        // Sixty-four characters, the length of a SHA-256 digest in hex; this value is stored as
        // given, while "short" for the user passcode is not.
        String hash = "ab".repeat(32);
        playlist("", ",\"sync_seconds\":90,\"heartbeat_seconds\":45,\"volume_pct\":40,\"image_fit\":\"cover\","
                + "\"lang\":\"ca\",\"playlog_enabled\":false,\"android_passcode\":\"" + hash + "\","
                + "\"android_user_passcode\":\"short\",\"crash_reports\":{\"enabled\":false},\"kiosk_hide_nav\":1");
        startService();
        // Seconds become minutes: 90 s is stored as "1.5" under sync_playlist and 45 s as "0.75"
        // under batec.
        assertTrue(TestServer.await(() -> "1.5".equals(prefs.getString("sync_playlist", ""))));
        assertEquals("0.75", prefs.getString("batec", ""));
        assertEquals("cover", prefs.getString("image_fit", ""));
        assertFalse(prefs.getBoolean("playlog_enabled", true));
        assertFalse(prefs.getBoolean("crash_reports_enabled", true));
        assertTrue(prefs.getBoolean("kiosk_hide_nav", false));
        // Passcodes are written to SecurePrefs, not to the default preferences.
        assertEquals(hash, SecurePrefs.get(app).getString("contrassenya_settings", ""));
        assertFalse("short".equals(SecurePrefs.get(app).getString("contraUser_settings", "")));
        // The changed intervals make the service start itself again, recorded as a started
        // service.
        assertNotNull(started(AutoStartUp.class, null));
    }

    @Test
    public void aPanelKeyIsAppliedOnlyWhenItsValueChanged() throws Exception {
        JSONObject reply = new JSONObject("{\"volume_pct\":40,\"sync_seconds\":60}");
        // The first application changes the interval, so intervalsChanged is true.
        assertTrue(PanelSettings.apply(app, reply).intervalsChanged);
        // Volume units after volume_pct 40, kept to compare with the result of 80 later.
        int units = prefs.getInt("volume", -1);
        // The device changes them locally; the same reply again leaves them alone.
        prefs.edit().putInt("volume", 1).putString("sync_playlist", "5").commit();
        // The same reply as last applied writes nothing, and the intervals count as unchanged.
        assertFalse(PanelSettings.apply(app, reply).intervalsChanged);
        assertEquals(1, prefs.getInt("volume", -1));
        assertEquals("5", prefs.getString("sync_playlist", ""));
        // A new value is applied; one outside the contract is not.
        PanelSettings.apply(app, new JSONObject("{\"volume_pct\":80,\"sync_seconds\":\"often\"}"));
        // 80 percent gives more units than 40 percent did.
        assertTrue(prefs.getInt("volume", -1) > units);
        // A non-numeric sync_seconds is ignored, leaving the local "5".
        assertEquals("5", prefs.getString("sync_playlist", ""));
    }

    @Test
    public void kioskModeFromTheServerStartsOrReloadsTheRightScreen() {
        // Web kiosk mode with a home page on the test server and whitelist "a"; later polls change
        // the whitelist or the mode by editing this string.
        String web = ",\"kiosk_mode\":\"web\",\"home_url\":\"" + server.url() + "home.html\",\"kiosk_whitelist\":\"a\"";
        playlist("", web);
        startService();
        assertTrue(TestServer.await(() -> "web".equals(prefs.getString("kiosk_mode", ""))));
        assertEquals(server.url() + "home.html", prefs.getString("kiosk_home_url", ""));
        Intent kiosk = startedActivity(KioskBrowserActivity.class);
        assertNotNull(kiosk);
        // The browser is started with FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((kiosk.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The same configuration again starts nothing; a new whitelist reloads the browser.
        nextPoll();
        // An unchanged configuration starts no new browser.
        assertNull(startedActivity(KioskBrowserActivity.class));
        playlist("", web.replace("\"a\"", "\"b\""));
        nextPoll();
        assertTrue(TestServer.await(() -> "b".equals(prefs.getString("kiosk_whitelist", ""))));
        // Only the whitelist differs, and that is enough to start the browser again.
        assertNotNull(startedActivity(KioskBrowserActivity.class));

        playlist("", web.replace("web", "playlist"));
        nextPoll();
        assertTrue(TestServer.await(() -> "playlist".equals(prefs.getString("kiosk_mode", ""))));
        // Switching the mode to playlist starts the player instead.
        assertNotNull(startedActivity(PlayerActivity.class));
    }
}
