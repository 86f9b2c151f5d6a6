package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** What the heartbeat reports back: an update held for the install permission, a clock that breaks the signature. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatReportJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.pair(app).putString("batec", "0.5").commit();
    }

    @After
    public void tearDown() {
        RootHelper.setRootStateForTest(null);
        server.close();
    }

    @Test
    public void anUpdateThatCannotBeInstalledIsReportedInTheNextHeartbeatUntilNoLongerOffered() {
        // No root and no "Install unknown apps": the update is held, not downloaded.
        RootHelper.setRootStateForTest(false);
        server.reply("gps", "{\"status\":0,\"update_available\":{\"version\":\"2.7.0\",\"url\":\"" + server.url()
                + "ota.apk\",\"sha256\":\"" + "ab".repeat(32) + "\"}}");
        Robolectric.buildService(AutoStartUp.class).create().startCommand(0, 1);
        assertTrue(TestServer.await(() -> "2.7.0".equals(OtaUpdater.blockedVersion(app))));
        server.reply("gps", "{\"status\":0}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(TestServer.await(() -> server.callsWith("accio=gps").size() >= 2));
        assertTrue(server.callsWith("accio=gps").get(1).line
                .contains("update_blocked=install_permission&update_blocked_version=2.7.0"));
        assertTrue(server.callsWith("ota.apk").isEmpty());
        // The update is no longer offered: the next heartbeat reports nothing held.
        assertTrue(TestServer.await(() -> OtaUpdater.blockedVersion(app).isEmpty()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(TestServer.await(() -> server.callsWith("accio=gps").size() >= 3));
        assertFalse(server.callsWith("accio=gps").get(2).line.contains("update_blocked"));
    }

    @Test
    public void anInvalidSignatureFromAClockOffTheServerSendsOneDiagnostic() throws Exception {
        AutoStartUp up = Robolectric.buildService(AutoStartUp.class).create().get();
        JSONObject refused = new JSONObject("{\"msg\":\"invalid signature\"}");
        // The device clock ten minutes ahead of the server's Date.
        long now = System.currentTimeMillis();
        ClockSkew.noteServerTimeForTest(now - 600_000L, now);
        AutoStartUp.handleHeartbeatReply(up, refused);
        assertTrue(TestServer.await(() -> !server.callsWith("diag=clock_skew").isEmpty()));
        assertTrue(server.callsWith("diag=clock_skew").get(0).line.contains("clock_skew_s=600"));
        // A second refusal within the quarter hour is not reported again.
        AutoStartUp.handleHeartbeatReply(up, refused);
        Thread.sleep(300);
        assertEquals(1, server.callsWith("diag=clock_skew").size());
        ClockSkew.noteServerTimeForTest(0L, 0L);
    }
}
