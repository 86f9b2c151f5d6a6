/*
 * Runs PlayerActivity against a playlist file written straight to app storage. The first test
 * plays two images and a video in order, telling the images apart by the width of the background
 * bitmap. It follows the loop back to the start after the video completes and reads the play log's
 * per-item records. The second test works the passcode keypad: a wrong code counts one failure and
 * shows a toast, and the admin code opens SettingsActivity and resets the count.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Every entry carries the same fixed mida and crc strings; only id, fitxer and temps vary
     * between items.
     */
    private static JSONObject item(int id, String fitxer, String temps) throws Exception {
        return new JSONObject().put("id", id).put("fitxer", fitxer).put("temps", temps)
            .put("mida", "10").put("crc", "0");
    }

    @Test
    public void playsThePlaylistInALoopAndLogsEveryItem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File media = new File(app.getFilesDir(), "media");
        media.mkdirs();
        // Told apart on screen by their widths.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", new File(media, "a.png"));
        ImageIO.write(new BufferedImage(5, 6, BufferedImage.TYPE_INT_RGB), "png", new File(media, "b.png"));
        // The shadow video view only records the path it is given, so these four bytes are never
        // decoded.
        Files.write(new File(media, "c.mp4").toPath(), new byte[]{0, 0, 0, 24});
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("folder_settings", media.getAbsolutePath())
            .putString("video_fit", "stretch").putString("image_fit", "stretch").commit();
        // Written as PlaylistResponseListener writes it: one serialized String.
        JSONArray fitxers = new JSONArray().put(item(1, "a.png", "5")).put(item(2, "b.png", "5"))
            .put(item(3, "c.mp4", "0"));
        // Mode 0 is private mode, so playlist.txt is written fresh into the app's own files
        // folder.
        try (ObjectOutputStream os = new ObjectOutputStream(app.openFileOutput("playlist.txt", 0))) {
            os.writeObject(new JSONObject().put("fitxers", fitxers).toString());
        }

        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class,
            new Intent(app, PlayerActivity.class)).setup().get();
        FitVideoView video = a.findViewById(R.id.videoViewRelative);
        ShadowVideoView sv = shadowOf(video);
        // Setup alone puts the first item on screen, so no looper time is needed before this
        // check.
        assertEquals("first image shown", 8, shownWidth(video));
        assertNull(sv.getVideoPath());

        // Five seconds of looper time match the first image's temps of "5" and move the loop to
        // the second image.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("second image shown", 5, shownWidth(video));
        assertNull(sv.getVideoPath());

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The video turn clears the background, so shownWidth would return -1 here.
        assertTrue(sv.getVideoPath().endsWith("c.mp4"));
        assertNull(video.getBackground());

        // The video completes: the loop wraps to the first image.
        sv.getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper();
        // After the completion callback, a single idle pass is enough to show the first image
        // again.
        assertEquals(8, shownWidth(video));

        List<String> lines = Files.readAllLines(
            new File(app.getFilesDir(), "playlog/current.ndjson").toPath(), StandardCharsets.UTF_8);
        // One record for each of the three turns that have ended; the first image, shown again,
        // has not ended yet.
        assertEquals(3, lines.size());
        String[] files = {"a.png", "b.png", "c.mp4"};
        // A temps of "5" is planned as 5000 milliseconds, while the video's "0" stays 0.
        long[] planned = {5000, 5000, 0};
        for (int i = 0; i < 3; i++) {
            JSONObject rec = new JSONObject(lines.get(i));
            assertEquals(files[i], rec.getString("file"));
            assertEquals(i + 1, rec.getInt("id"));
            assertEquals(planned[i], rec.getLong("planned"));
        }
        // (The images' end reason follows the wall clock, which the test does not move.)
        assertEquals("complete", new JSONObject(lines.get(2)).getString("end"));
    }

    /** The width of the picture the player shows (stretched: the bitmap itself). */
    private static int shownWidth(View v) {
        // -1 stands for no picture shown, as while the video plays; any background is taken to be
        // a BitmapDrawable.
        return v.getBackground() == null ? -1 : ((BitmapDrawable) v.getBackground()).getBitmap().getWidth();
    }

    @Test
    public void passcodeCardOpensSettingsOnTheAdminCodeAndCountsAWrongOne() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("video_fit", "contain").commit();
        // Both codes are stored as SHA-256 hashes: 2016 is the admin code and 0000 the user code.
        SecurePrefs.get(app).edit()
            .putString("contrassenya_settings", HmacHelper.sha256("2016"))
            .putString("contraUser_settings", HmacHelper.sha256("0000")).commit();
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class,
            new Intent(app, PlayerActivity.class)).setup().get();
        View keypad = a.findViewById(R.id.teclat_numeric);
        // The keypad's parent container holds the passcode card, hidden until exit_video is
        // tapped.
        assertEquals(View.GONE, ((View) keypad.getParent()).getVisibility());

        a.findViewById(R.id.exit_video).performClick();
        assertEquals(View.VISIBLE, ((View) keypad.getParent()).getVisibility());
        for (int id : new int[]{R.id.boto1, R.id.boto2, R.id.boto3}) a.findViewById(id).performClick();
        a.findViewById(R.id.botoDelete).performClick();
        // Three digits and then one delete leave "12".
        assertEquals("12", ((EditText) a.findViewById(R.id.passwordvideo)).getText().toString());
        a.findViewById(R.id.submitbutton2).performClick();
        // The wrong code counts one failure in PasscodeLockout, shows the incorrect-password toast
        // and starts nothing.
        assertEquals(1, PasscodeLockout.peek(app).fails);
        assertEquals(a.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        a.findViewById(R.id.exit_video).performClick();
        for (int id : new int[]{R.id.boto2, R.id.boto0, R.id.boto1, R.id.boto6}) a.findViewById(id).performClick();
        a.findViewById(R.id.submitbutton2).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The right admin code brings the failure count back to 0.
        assertEquals(0, PasscodeLockout.peek(app).fails);
    }
}
