/*
 * Tests the app's diagnostic features against a local TestServer that each test pairs with and
 * closes afterwards: the screenshot requested in a GPS reply, content snapshots and their resend
 * ledger, the zipped log bundle, crash reports kept until the server accepts them, and the masking
 * of keys and signatures on the logs screen. Most tests set the server's reply for one kind of
 * request, start the AutoStartUp service, wait for the call they expect with TestServer.await, and
 * then read the recorded calls back with callsWith.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Screenshots, content snapshots, log bundle, crash reports, logs screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiagnosticsJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server is made for each test, so calls recorded by one test do not appear in another.
     */
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Pairs the app with this test's server before each test starts.
        server.pair(app).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ServiceController<AutoStartUp> startService() {
        // Always uses start id 1; the crash test sends id 2 itself to trigger a second run.
        return Robolectric.buildService(AutoStartUp.class).create().startCommand(0, 1);
    }

    @Test
    public void screenshotCommandUploadsAJpegOfTheScreenInFront() {
        // The stand-in's licence answer puts the notice in front: that is the screen to take.
        server.reply("gps", "{\"status\":0,\"screenshot\":1}");
        // The activity is set up before the service starts so it is in front when the screenshot
        // is taken.
        Robolectric.buildActivity(LicenseExpiredActivity.class).setup();
        startService();
        // The result of await is asserted, so the test fails if the upload never arrives.
        assertTrue(TestServer.await(() -> !server.callsWith("upload_screenshot.php").isEmpty()));
        TestServer.Call shot = server.callsWith("upload_screenshot.php").get(0);
        // The upload must be a POST that carries a signature.
        assertTrue(shot.line, shot.line.startsWith("POST ") && shot.line.contains("sig="));
        // The body must begin with the bytes 0xFF 0xD8, the marker every JPEG file starts with.
        assertEquals((byte) 0xFF, shot.body[0]);
        assertEquals((byte) 0xD8, shot.body[1]);
    }

    @Test
    public void contentSnapshotGoesUpOncePerKeyAndBacksOffAfterAFailure() throws Exception {
        // Robolectric's WebView is never laid out (width 0), so maybeCapture stops before drawing:
        // the drawn picture is handed on here as maybeCapture hands it to its IO thread.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ContentSnapshot.doCapture(Bitmap.createBitmap(64, 36, Bitmap.Config.RGB_565), "u:one", app, prefs);
        // The reply is changed between the two captures, so only the second upload is refused.
        server.reply("screenshot", "{\"error\":1}");
        ContentSnapshot.doCapture(Bitmap.createBitmap(64, 36, Bitmap.Config.RGB_565), "u:two", app, prefs);

        // Each key gets exactly one upload attempt.
        assertEquals(2, server.callsWith("upload_screenshot.php").size());
        TestServer.Call first = server.callsWith("upload_screenshot.php").get(0);
        // The key is URL-encoded in the request line, so ":" appears as %3A.
        assertTrue(first.line.contains("ckey=u%3Aone") && first.line.contains("sig="));
        assertEquals((byte) 0xFF, first.body[0]);
        JSONObject ledger = new JSONObject(prefs.getString(ContentSnapshot.PREF_LEDGER, ""));
        long now = System.currentTimeMillis();
        // Stored: not again within the resend window; refused: retried after the backoff.
        assertFalse(ContentSnapshot.due(ledger, "u:one", now + ContentSnapshot.RESEND_MS - 60_000L));
        assertFalse(ContentSnapshot.due(ledger, "u:two", now + 50 * 60_000L));
        assertTrue(ContentSnapshot.due(ledger, "u:two", now + ContentSnapshot.FAIL_BACKOFF_MS + 60_000L));
    }

    @Test
    public void logBundleIsUploadedWithoutSecretsAndAcked() throws Exception {
        // The token is read first so the test can check below that it does not appear anywhere in
        // the bundle.
        String token = HmacHelper.getOrCreateToken(app);
        server.reply("gps", "{\"status\":0,\"commands\":{\"log_bundle\":\"lb-1\"}}");
        startService();
        // Waits for the command acknowledgement, which must report the bundle as uploaded.
        assertTrue(TestServer.await(() -> server.callsWith("cmd=log_bundle").size() > 0));
        assertTrue(server.callsWith("cmd=log_bundle").get(0).line.contains("result=uploaded"));
        TestServer.Call up = server.callsWith("upload_log_bundle.php").get(0);
        assertTrue(up.line.contains("cmd_id=lb-1"));
        StringBuilder all = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(up.body))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Every entry is joined under a "== name" header, so a single indexOf per section
                // checks both presence and name.
                all.append("== ").append(e.getName()).append('\n')
                        .append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        for (String section : new String[] {"device.json", "package.json", "settings.json", "network.json",
                "resources.json", "power.json", "display.json", "webview.json", "system_settings.json",
                "content.json", "app/app_log.txt", "manifest.json"}) {
            assertTrue(section, all.indexOf("== " + section) >= 0);
        }
        assertFalse(all.indexOf(token) >= 0);
    }

    @Test
    public void crashReportGoesUpOnTheNextServiceStartAndIsDeletedOnlyWhenStored() throws Exception {
        CrashReporter.record(app, Thread.currentThread(), new IllegalStateException("boom in test"));
        assertEquals(1, CrashReporter.pendingCount(app));
        // The first attempt is refused, so after the main looper runs the reply handling, the
        // report must still be pending.
        server.reply("crash_report", "{\"error\":1}");
        ServiceController<AutoStartUp> service = startService();
        assertTrue(TestServer.await(() -> !server.callsWith("accio=crash_report").isEmpty()));
        ShadowLooper.idleMainLooper();
        assertEquals(1, CrashReporter.pendingCount(app));

        server.reply("crash_report", "{\"error\":0}");
        // A second start command on the same service retries the upload, this time with an
        // accepting reply.
        service.startCommand(0, 2);
        assertTrue(TestServer.await(() -> CrashReporter.pendingCount(app) == 0));
        // The second recorded call is the accepted one; its form body is URL-decoded before its
        // contents are checked.
        String body = URLDecoder.decode(server.callsWith("accio=crash_report").get(1).text(), "UTF-8");
        assertTrue(body.contains("IllegalStateException") && body.contains("boom in test"));
    }

    @Test
    public void logsScreenShowsTheLogWithKeysAndSignaturesHidden() {
        // The key is put into both a path and a query parameter, and the screen must show neither
        // it nor the signature part of the path.
        String key = "0123456789abcdef0123";
        AppLogger.i("PLAYER", "GET https://cdn.example/plantilla/" + key + "/s/1700000000-9f8e7d6c/index.html");
        AppLogger.i("PLAYER", "GET https://cdn.example/feed.json?v=1&k=" + key);
        LogsActivity a = Robolectric.buildActivity(LogsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        String shown = ((TextView) a.findViewById(R.id.tvLogs)).getText().toString();
        assertTrue(shown, shown.contains("/plantilla/<key>/s/1700000000-<sig>/index.html"));
        assertTrue(shown, shown.contains("feed.json?v=1&k=<key>"));
        assertFalse(shown.contains(key));
        assertFalse(shown.contains("9f8e7d6c"));
    }
}
