/*
 * Runs the player as the app launches it. The AutoStartUp service fetches the playlist from a
 * local TestServer, downloads the media and starts PlayerActivity, which the test then builds from
 * the captured intent. The first test follows a plantilla web item through preloading in a hidden
 * layer, its timed turn, its play log record and a later re-save of its offline copy. The second
 * switches the app to offline kiosk mode through SettingsActivity and checks that a stick
 * announced by a mount broadcast joins the loop. Main-looper time moves only when pass is called.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/** The player's loop as the app runs it: a plantilla item's turn; the offline kiosk and a stick. */
@RunWith(RobolectricTestRunner.class)
public class PlayerLoopJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private File media;
    private ActivityController<PlayerActivity> launched;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        media = TestServer.mediaFolder(app);
        // sync_playlist "5" and the media folder are committed together with the pairing values
        // before any service runs.
        server.pair(app).putString("sync_playlist", "5").putString("folder_settings", media.getAbsolutePath())
                .commit();
    }

    @After
    public void tearDown() {
        // The player goes, as when the app ends (the next test's service may start one again).
        if (launched != null) launched.pause().stop().destroy();
        server.close();
    }

    private PlayerActivity startPlayer(Intent launch) {
        // The controller is kept in a field so tearDown can pause, stop and destroy the player.
        launched = Robolectric.buildActivity(PlayerActivity.class, launch).setup();
        return launched.get();
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 6 PNG encoded in memory, either served as downloadable media or written into a
        // folder.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void pass(long ms) {
        // Advances the main looper's clock by ms and runs everything due by then; pass(0) runs
        // only what is already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next started activity of this class. */
    private Intent started(Class<?> cls) {
        Intent i;
        // Other starts found on the way are consumed, so each call moves further through the
        // queue.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private List<String> playLog() throws Exception {
        File f = new File(app.getFilesDir(), "playlog/current.ndjson");
        // Returns an empty list when nothing has been logged yet, rather than failing.
        return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : Collections.emptyList();
    }

    private static WebResourceRequest mainFrame(String url) {
        // A top-level GET with no gesture or redirect, the request the engine makes for the page
        // itself.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void aPlantillaItemIsLoadedAheadAndTakesItsTurnInTheLoop() throws Exception {
        byte[] image = png();
        // The CRC-32 and the byte length go into the playlist entry's crc and mida fields, and
        // onDisk waits for this same CRC.
        CRC32 crc = new CRC32();
        crc.update(image);
        String page = server.url() + "plantilla/7";
        // The image is served under descargar_video.php and the HTML under the page path ending in
        // 7.
        server.reply("descargar_video.php", image).reply("7", "<html><body>promo</body></html>");
        // The plantilla entry gives its id as the string "7" and its temps as a number, the other
        // way round from the image entry.
        server.reply("playlist", "{\"error\":0,\"playlist_nom\":\"p\",\"fitxers\":[{\"id\":1,\"fitxer\":\"sea.png\","
                + "\"mida\":\"" + image.length + "\",\"crc\":\"" + crc.getValue() + "\",\"temps\":\"10\"},"
                + "{\"id\":\"7\",\"tipus\":\"plantilla\",\"temps\":5,\"url\":\"" + page + "\"}]}");
        Robolectric.buildService(AutoStartUp.class).create().startCommand(0, 1);
        assertTrue(TestServer.await(() -> PlaylistCurrent.onDisk(media, "sea.png", crc.getValue())));
        Intent launch = started(PlayerActivity.class);
        assertNotNull(launch);
        PlayerActivity player = startPlayer(launch);

        // The image plays first; the page behind it is loaded ahead, its layer still hidden.
        FitVideoView video = player.findViewById(R.id.videoView);
        ViewGroup parent = (ViewGroup) video.getParent();
        // The plantilla layer is the view right after the video view in the same parent.
        ViewGroup layer = (ViewGroup) parent.getChildAt(parent.indexOfChild(video) + 1);
        assertNotNull(video.getBackground());
        assertEquals(View.INVISIBLE, layer.getVisibility());
        WebView web = (WebView) layer.getChildAt(0);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The engine's part: it asks for the document (served through the app's own fetch) and finishes.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A non-null response means the app itself answered the request for the document.
        assertNotNull(client.shouldInterceptRequest(web, mainFrame(page)));
        client.onPageFinished(web, page);

        // After the image's 10 s the page takes the screen for its own temps, without a reload.
        pass(10_000);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // The page was requested once in all, so showing it after the image did not fetch it
        // again.
        assertEquals(1, server.callsWith("/plantilla/7").size());
        pass(5_000);
        assertEquals(View.INVISIBLE, layer.getVisibility());
        List<String> log = playLog();
        assertEquals(2, log.size());
        JSONObject turn = new JSONObject(log.get(1));
        assertEquals("plantilla", turn.getString("kind"));
        assertEquals("plantilla-7", turn.getString("file"));
        // The id given as the string "7" is logged as the number 7, and temps 5 as 5000 planned
        // ms.
        assertEquals(7, turn.getLong("id"));
        assertEquals(5000, turn.getLong("planned"));

        // Reloaded later with a new document: the saved offline copy takes it, no staging is left behind.
        String v2 = "<html><body>promo v2</body></html>";
        server.reply("7", v2);
        // This intercept fetches v2 and saves it under the page's cache key.
        assertNotNull(client.shouldInterceptRequest(web, mainFrame(page)));
        File item = new File(new File(app.getFilesDir(), "plantilles"), PlantillaCache.key(page));
        // Only the "c" folder remains in the item's folder, and the new body sits in c/<key>.b.
        assertEquals(Collections.singletonList("c"), Arrays.asList(item.list()));
        assertEquals(v2, new String(Files.readAllBytes(new File(item, "c/" + PlantillaCache.key(page) + ".b").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    @Config(shadows = UsbJobTest.MountTable.class)
    public void theOfflineKioskPlaysTheLocalMediaAndAStickAfterItsMountBroadcast() throws Exception {
        Files.write(new File(media, "a.png").toPath(), png());
        // A second pairing commit adds inicio_settings "2" before the settings screen is built.
        server.pair(app).putString("inicio_settings", "2").commit();
        SettingsActivity admin = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        admin.findViewById(R.id.btnKioskOffline).performClick();
        admin.findViewById(R.id.btnSave).performClick();
        // The media access explanation: the operator answers Later (the button's click is posted).
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // pass(0) runs the posted click, which starts the player with the offline_kiosk extra set.
        pass(0);
        Intent launch = started(PlayerActivity.class);
        assertTrue(launch.getBooleanExtra("offline_kiosk", false));
        startPlayer(launch);
        // AppState's item names the file on screen, here the local a.png from the media folder.
        assertTrue(TestServer.await(() -> "a.png".equals(AppState.toJson().optString("item"))));

        // A stick comes in with its mount broadcast: the player says so and scans again; a later pass of
        // the loop (images last 20 s by default) plays what is on the stick.
        File stick = new File(app.getCacheDir(), "stick");
        stick.mkdirs();
        Files.write(new File(stick, "b.png").toPath(), png());
        // The stick path is set before the broadcast, so the rescan the broadcast triggers can
        // find the stick.
        UsbJobTest.MountTable.stick = stick.getAbsolutePath();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick)));
        // Each try moves the clock 20 s, one image's default length, until a pass of the loop
        // reaches b.png.
        assertTrue(TestServer.await(() -> {
            pass(20_000);
            return "b.png".equals(AppState.toJson().optString("item"));
        }));
        // The mount also shows the kiosk_offline_usb_mounted toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.kiosk_offline_usb_mounted)));
    }
}
