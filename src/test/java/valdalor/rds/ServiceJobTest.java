/*
 * Exercises the AutoStartUp service end to end against a local TestServer. setUp pairs the app
 * with that server, stores a batec of 0.5 and points folder_settings at a fresh media directory,
 * and tearDown closes the server after each test. Each test queues server replies with
 * reply(action, json) before starting the service, then polls with TestServer.await for the calls
 * the service makes and checks their query text. A later reply call changes what the following
 * calls receive, which the restart test uses to clear its order once it has been acknowledged.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The background service, its heartbeat and the commands in the reply, restart orders, updates. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    /**
     * Directory the clean_media command is expected to empty; it sits under the app files dir and
     * its absolute path is stored as folder_settings so the service looks there.
     */
    private File media;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        media = new File(app.getFilesDir(), "media");
        media.mkdirs();
        // batec is stored as the string "0.5", which the heartbeat test relies on when it advances
        // the clock by 31 seconds.
        server.pair(app).putString("batec", "0.5").putString("folder_settings", media.getAbsolutePath()).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AutoStartUp startService() {
        // startCommand(0, 1) passes no flags and start id 1; create and onStartCommand run
        // synchronously and the live service instance is returned.
        return Robolectric.buildService(AutoStartUp.class).create().startCommand(0, 1).get();
    }

    @Test
    public void heartbeatGoesEveryBatecWithTheDeviceFieldsWhileTheNotificationIsUp() {
        AutoStartUp up = startService();
        // The foreground notification must already be posted when the start command returns,
        // before any heartbeat is seen.
        assertNotNull(shadowOf(up).getLastForegroundNotification());
        // The heartbeat is not on the main looper's queue, so the test polls the server log
        // instead of asserting at once.
        assertTrue(TestServer.await(() -> !server.callsWith("accio=gps").isEmpty()));
        String beat = server.callsWith("accio=gps").get(0).line;
        // Most keys are checked for presence only (version= may carry any value), while usr, ref,
        // lat, lon and sdk are pinned to the paired values and this run's environment; sig= and
        // ts= show the call is signed.
        for (String field : new String[] {"usr=demo", "ref=TAB1", "lat=0.0", "lon=0.0", "version=", "cobertura=",
                "net_kind=", "sdk=35", "webview=", "model=", "uptime=", "proxim=", "restart_days_utc=", "touch=",
                "ts=", "sig="}) {
            assertTrue(field + " in " + beat, beat.contains(field));
        }
        // batec 0.5: the next one half a minute later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(TestServer.await(() -> server.callsWith("accio=gps").size() >= 2));
    }

    @Test
    public void replyCommandsRunAndAreAckedAndARefusedReplyRunsNothing() throws Exception {
        File old = new File(media, "old.png");
        Files.write(old.toPath(), new byte[] {1, 2, 3});
        // 32 hex characters used as the clean_media command id; the ack must echo it back as
        // cmd_id.
        String clean = "0123456789abcdef0123456789abcdef";
        // A cookie is planted first so clear_cache with scope cookies has something to remove,
        // checked by the null below.
        CookieManager.getInstance().setCookie(server.url(), "session=1");
        server.reply("gps", "{\"status\":0,\"commands\":{\"clear_cache\":\"cookies\",\"go_home\":\"g-1\","
                + "\"clean_media\":\"" + clean + "\"}}");
        AutoStartUp up = startService();
        // One cmd_ack per command, so three acks mean all three commands have been handled.
        assertTrue(TestServer.await(() -> server.callsWith("accio=cmd_ack").size() >= 3));
        assertEquals(1, server.callsWith("cmd=clear_cache&scope=cookies").size());
        assertNull(CookieManager.getInstance().getCookie(server.url()));
        // The test never puts the device in web kiosk mode, so go_home is acked with not_web_kiosk
        // instead of being run.
        assertEquals(1, server.callsWith("cmd=go_home&cmd_id=g-1&result=not_web_kiosk").size());
        assertEquals(1, server.callsWith("cmd=clean_media&cmd_id=" + clean + "&result=ok").size());
        assertFalse(old.exists());

        // The same go_home id again is acked with its stored result, not run again.
        AutoStartUp.handleHeartbeatReply(up, new JSONObject("{\"commands\":{\"go_home\":\"g-1\"}}"));
        // Exactly two go_home calls: the first ack and the re-ack of the stored result.
        assertTrue(TestServer.await(() -> server.callsWith("cmd=go_home").size() == 2));
        assertTrue(AppLogger.getAll().contains("go_home g-1 already handled"));

        // A reply refused for its signature is not acted on.
        AutoStartUp.handleHeartbeatReply(up,
                new JSONObject("{\"msg\":\"invalid signature\",\"commands\":{\"clear_cache\":\"all\"}}"));
        // Absence cannot be awaited, so the test gives the reply 300 ms to act and then checks
        // that no scope=all clear was sent.
        Thread.sleep(300);
        assertTrue(server.callsWith("scope=all").isEmpty());
    }

    @Test
    public void forcedRestartIsAckedConfirmedThenRebootsThroughSuAndIsBraked() throws Exception {
        // The root check first, as the service's own start does it.
        DeviceReboot.whenKnown(app, cap -> { });
        assertTrue(TestServer.await(() -> DeviceReboot.capabilityIfKnown(app) != null));
        assertTrue(DeviceReboot.capabilityIfKnown(app).canReboot());
        // SU_LOG accumulates across tests; suLogSince(mark) sees only commands written after this
        // point.
        long mark = TestServer.SU_LOG.length();
        server.reply("esticViu", "{\"status\":0}");
        // force_reinici 1 is the restart order; the esticViu reply lets the confirmation call
        // succeed.
        server.reply("playlist", "{\"error\":0,\"fitxers\":[],\"force_reinici\":1}");
        AutoStartUp up = startService();
        assertTrue(TestServer.await(() -> !server.callsWith("accio=playlist").isEmpty()));
        // Once acknowledged, the server clears the order.
        server.reply("playlist", "{\"error\":0,\"fitxers\":[],\"force_reinici\":0}");
        assertTrue(TestServer.await(() -> TestServer.suLogSince(mark).contains("'svc' 'power' 'reboot'")));
        // A single esticViu call carrying reinici=1 is the confirmation sent before the reboot
        // command.
        assertEquals(1, server.callsWith("accio=esticViu").size());
        assertTrue(server.callsWith("accio=esticViu").get(0).line.contains("reinici=1"));

        // A second order right after meets the 30-minute brake.
        up.fem_el_reinici(server.url(), "demo", "TAB1");
        assertTrue(AppLogger.getAll().contains("not rebooting for the server's order yet"));
    }
}
