/*
 * Covers the offline web bundle from a playlist reply through to disk. setUp pairs the app with a
 * local TestServer and points the media folder setting at a folder with registered storage
 * figures. Each test then serves zip bundles built in memory. The first test goes through the
 * AutoStartUp service and waits for the offline_ack call. The second calls
 * OfflineWebBundle.runEnsure directly to check that each hash is fetched once, that hashes are
 * checked, that entries stay inside their folder and that old bundles are pruned.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The offline web bundle the playlist reply names. */
@RunWith(RobolectricTestRunner.class)
public class OfflineWebJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        File media = new File(app.getFilesDir(), "media");
        media.mkdirs();
        // StatFs queries on the media folder report these block counts.
        ShadowStatFs.registerStats(media, 100_000, 50_000, 50_000);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The folder setting is chained onto what pair returns and committed with it.
        server.pair(app).putString("folder_settings", media.getAbsolutePath()).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Arguments alternate entry name and UTF-8 text, so they must come in pairs; each pair becomes
     * one stored entry, in order.
     */
    private static byte[] zip(String... nameAndText) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameAndText[i]));
                z.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lowercase hex of the SHA-256 digest, two characters per byte and 64 in all, the form the
        // playlist's bundle_hash carries.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private Intent startedKiosk() {
        Intent i;
        // Drains the started-activity queue until a kiosk browser start is found, so other starts
        // met on the way are consumed and lost to later calls.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (KioskBrowserActivity.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void theReplysBundleIsFetchedCheckedUnpackedAckedAndTheKioskRestarted() throws Exception {
        byte[] bundle = zip("index.html", "<h1>offline</h1>", "css/a.css", "h1{}");
        String hash = sha256(bundle);
        server.reply("site.zip", bundle);
        // The reply switches to web mode and names the bundle by URL, hash, entry page and
        // prefer_offline policy, all on this same server.
        server.reply("playlist", "{\"error\":0,\"fitxers\":[],\"kiosk_mode\":\"web\",\"home_url\":\"" + server.url()
                + "\",\"offline_web\":{\"enabled\":true,\"bundle_url\":\"" + server.url() + "site.zip\",\"bundle_hash\":\""
                + hash + "\",\"entry\":\"index.html\",\"policy\":\"prefer_offline\"}}");
        Robolectric.buildService(AutoStartUp.class).create().startCommand(0, 1);
        assertTrue(TestServer.await(() -> !server.callsWith("accio=offline_ack").isEmpty()));
        // The ack carries the hash it verified, and the same hash is saved as the verified one.
        assertTrue(server.callsWith("accio=offline_ack").get(0).line.contains("offline_hash=" + hash));
        assertEquals(hash, prefs.getString("kiosk_offline_verified_hash", ""));
        File dir = OfflineWebBundle.bundleDir(app, hash);
        assertTrue(new File(dir, "css/a.css").isFile());
        assertNotNull(OfflineWebBundle.localEntry(app, hash, "index.html"));
        // started once for the new web mode, and once more for the fresh bundle
        assertNotNull(startedKiosk());
        // await retries, so the second kiosk start may arrive after the first has already been
        // taken from the queue.
        assertTrue(TestServer.await(() -> startedKiosk() != null));
    }

    @Test
    public void aBundleIsFetchedOncePerHashCheckedAndUnpackedOnlyInsideItsFolderAndOldOnesPruned()
            throws Exception {
        String url = server.url() + "b.zip";
        byte[] one = zip("index.html", "1"), two = zip("index.html", "2"), three = zip("index.html", "3");
        server.reply("b.zip", one);
        // The second call with the same hash must not fetch again: the server sees a single
        // request for b.zip.
        OfflineWebBundle.runEnsure(app, url, sha256(one), "index.html");
        OfflineWebBundle.runEnsure(app, url, sha256(one), "index.html");
        assertEquals(1, server.callsWith("b.zip").size());

        // A body that is not the one named by the hash is never unpacked.
        OfflineWebBundle.runEnsure(app, url, sha256(two), "index.html");
        // The server still serves bundle one, so its body cannot match the hash of bundle two, and
        // no folder is made for that hash.
        assertFalse(OfflineWebBundle.bundleDir(app, sha256(two)).exists());

        // An entry that leaves the bundle's folder refuses the whole bundle.
        byte[] slip = zip("index.html", "x", "../../evil.html", "x");
        server.reply("b.zip", slip);
        OfflineWebBundle.runEnsure(app, url, sha256(slip), "index.html");
        assertFalse(OfflineWebBundle.isReady(app, sha256(slip), "index.html"));
        // Two levels above the bundle folder is where ../../evil.html would resolve, and no such
        // file may appear there.
        assertFalse(new File(OfflineWebBundle.bundleDir(app, sha256(slip)).getParentFile().getParentFile(),
                "evil.html").exists());

        // The live bundle and the last verified one are kept; older ones go.
        server.reply("b.zip", two);
        OfflineWebBundle.runEnsure(app, url, sha256(two), "index.html");
        server.reply("b.zip", three);
        OfflineWebBundle.runEnsure(app, url, sha256(three), "index.html");
        // Once two and three have been installed, bundle one is pruned while two stays ready
        // alongside three.
        assertFalse(OfflineWebBundle.bundleDir(app, sha256(one)).exists());
        assertTrue(OfflineWebBundle.isReady(app, sha256(two), "index.html"));
        assertTrue(OfflineWebBundle.isReady(app, sha256(three), "index.html"));
    }
}
