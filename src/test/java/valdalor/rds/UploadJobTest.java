package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The tap-log and play-log batches and the reboot audit lines go up and follow the replies. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.pair(app).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The batch JSON of a taplog/playlog POST. */
    private static JSONObject batch(TestServer.Call c) throws Exception {
        return new JSONObject(URLDecoder.decode(c.text().substring("batch=".length()), "UTF-8"));
    }

    private static void touch(PlayerActivity player) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = 10;
        at.y = 10;
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[] {finger}, new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void tapAndPlayBatchesAreKeptUntilStoredAndARefusedTapBatchWaitsItsBackoff() throws Exception {
        File media = new File(app.getFilesDir(), "media");
        media.mkdirs();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", new File(media, "a.png"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("folder_settings", media.getAbsolutePath()).commit();
        try (ObjectOutputStream os = new ObjectOutputStream(app.openFileOutput("playlist.txt", 0))) {
            os.writeObject(new JSONObject().put("fitxers", new JSONArray().put(new JSONObject().put("id", 7)
                    .put("fitxer", "a.png").put("temps", "5").put("mida", "10").put("crc", "0"))).toString());
        }
        // A finger on the player, then the player stops: one tap line and one play line.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class)).setup();
        touch(player.get());
        player.pause();

        // First round, as the service starts it: the taps are refused, the plays not taken.
        server.reply("taplog", "{\"error\":2,\"reason\":\"quota\"}").reply("playlog", "{\"error\":1}");
        AutoStartUp up = Robolectric.buildService(AutoStartUp.class).create().get();
        up.uploadLogs("demo", "TAB1", server.url());
        assertTrue(TestServer.await(() -> !server.callsWith("accio=taplog").isEmpty()
                && !server.callsWith("accio=playlog").isEmpty()));
        JSONObject taps = batch(server.callsWith("accio=taplog").get(0));
        String batchId = taps.getString("batch_id");
        assertEquals("player", taps.getJSONArray("taps").getJSONObject(0).getString("m"));
        assertEquals(7, batch(server.callsWith("accio=playlog").get(0)).getJSONArray("events")
                .getJSONObject(0).getInt("id"));
        assertTrue(TestServer.await(() -> TapLog.refusalCount(app, batchId) == 1));
        assertEquals(1, TapLog.pending(app).length);
        assertEquals(1, PlayLog.pending(app).length);

        // Inside the backoff the refused batch stays back; an empty coverage envelope goes instead.
        up.uploadTapLog("demo", "TAB1", server.url());
        assertTrue(TestServer.await(() -> server.callsWith("accio=taplog").size() == 2));
        JSONObject coverage = batch(server.callsWith("accio=taplog").get(1));
        assertFalse(batchId.equals(coverage.getString("batch_id")));
        assertEquals(0, coverage.getJSONArray("taps").length());

        // A new touch; the loop's next round five minutes on takes the new batch (a duplicate: deleted) and
        // the plays (stored: deleted), while the refused batch still waits out its backoff.
        server.reply("taplog", "{\"error\":0,\"duplicate\":1}").reply("playlog", "{\"error\":0,\"stored\":1}");
        touch(player.get());
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertTrue(TestServer.await(() -> server.callsWith("accio=taplog").size() == 3
                && PlayLog.pending(app).length == 0 && TapLog.pending(app).length == 1));
        JSONObject again = batch(server.callsWith("accio=taplog").get(2));
        assertFalse(batchId.equals(again.getString("batch_id")));
        assertEquals(1, again.getJSONArray("taps").length());
        assertEquals(batchId, TapLog.batchIdOf(TapLog.pending(app)[0]));
    }

    @Test
    public void rebootAuditLinesStayPendingUntilTheServerTakesThem() throws Exception {
        // A refused reboot, as a device that cannot reboot files it.
        RebootLog.refused(app, "remote", "order-1", "test");
        server.reply("logs", "{\"error\":1}");
        boolean[] done = {false};
        RebootLog.flush(app, () -> done[0] = true);
        assertTrue(TestServer.await(() -> done[0]));
        assertEquals(1, server.callsWith("accio=logs").size());
        assertTrue(server.callsWith("accio=logs").get(0).text().contains("order-1"));

        // Not taken: the next flush sends the line again; taken: nothing is left to send.
        server.reply("logs", "{\"error\":0}");
        done[0] = false;
        RebootLog.flush(app, () -> done[0] = true);
        assertTrue(TestServer.await(() -> done[0]));
        assertEquals(2, server.callsWith("accio=logs").size());
        done[0] = false;
        RebootLog.flush(app, () -> done[0] = true);
        assertTrue(TestServer.await(() -> done[0]));
        assertEquals(2, server.callsWith("accio=logs").size());
    }
}
