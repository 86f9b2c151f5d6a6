package valdalor.rds;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.PixelCopy;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The heartbeat's {@code screenshot: 1}: a JPEG of what the screen shows, uploaded to
 * suport/upload_screenshot.php.
 *
 * <p>With the accessibility service on (API 30+) the whole screen is taken; otherwise the
 * window of the app's activity in front is copied (PixelCopy on API 26+, else its views are
 * drawn). Encoding and upload run on one background thread.
 */
final class ScreenshotCapture {

    private static final String TAG = "SCREENSHOT";

    static final int DEFAULT_QUALITY = 70;

    /** The app's activity in front, set on resume and cleared on pause. */
    private static volatile WeakReference<Activity> sActive = new WeakReference<>(null);

    /** JPEG quality of the capture under way. */
    private static volatile int sQuality = DEFAULT_QUALITY;

    private static ExecutorService sIo;

    private ScreenshotCapture() {
    }

    public static void setActive(Activity a) {
        sActive = new WeakReference<>(a);
    }

    /** Only the activity that is registered clears it, so a late pause cannot drop its successor. */
    public static void clearActive(Activity a) {
        if (sActive.get() == a) sActive = new WeakReference<>(null);
    }

    public static void capture(Context ctx) {
        capture(ctx, "heartbeat", DEFAULT_QUALITY);
    }

    public static void capture(Context ctx, String reason, int quality) {
        final Context app = ctx.getApplicationContext();
        sQuality = quality;
        AppLogger.i(TAG, "screenshot requested (" + reason + ")");
        if (ScreenshotAccessibilityService.capture(bitmap -> handleScreenshot(app, bitmap))) return;
        captureActive(app);
    }

    private static void captureActive(Context app) {
        final Activity a = sActive.get();
        if (a == null || a.isFinishing()) {
            AppLogger.w(TAG, "no app screen in front to capture");
            return;
        }
        a.runOnUiThread(() -> captureFromActivity(a, app));
    }

    /** Copies the activity's window; runs on the UI thread. */
    public static void captureFromActivity(Activity a, Context ctx) {
        try {
            final View decor = a.getWindow().getDecorView();
            final int w = decor.getWidth();
            final int h = decor.getHeight();
            if (w <= 0 || h <= 0) {
                AppLogger.w(TAG, "window not laid out, nothing to capture");
                return;
            }
            final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // PixelCopy also takes SurfaceViews (video), which drawing the views cannot.
                    PixelCopy.request(a.getWindow(), bmp,
                            r -> handlePixelCopyResult(ctx, bmp, r), new Handler(Looper.getMainLooper()));
                    return;
                } catch (IllegalArgumentException noSurface) {
                    // The window has no surface yet: the views are drawn instead.
                }
            }
            decor.draw(new Canvas(bmp));
            handleCapturedBitmap(ctx, bmp);
        } catch (Throwable t) {
            AppLogger.e(TAG, "screen capture failed: " + t);
        }
    }

    public static void handlePixelCopyResult(Context ctx, Bitmap bmp, int result) {
        if (result == PixelCopy.SUCCESS) {
            handleCapturedBitmap(ctx, bmp);
        } else {
            AppLogger.w(TAG, "PixelCopy failed: " + result);
            bmp.recycle();
        }
    }

    /** The accessibility service's picture; null means it failed, so the app's window is tried. */
    public static void handleScreenshot(Context ctx, Bitmap bmp) {
        if (bmp == null) captureActive(ctx);
        else handleCapturedBitmap(ctx, bmp);
    }

    public static void handleCapturedBitmap(Context ctx, Bitmap bmp) {
        io().execute(() -> saveScreenshot(ctx, bmp));
    }

    /** Encodes and uploads; runs on the IO thread. */
    public static void saveScreenshot(Context ctx, Bitmap bmp) {
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, sQuality, os);
            final boolean ok = postSigned(ctx, "suport/upload_screenshot.php", "screenshot",
                    new LinkedHashMap<>(), os.toByteArray(), "image/jpeg");
            AppLogger.i(TAG, "screenshot " + bmp.getWidth() + "x" + bmp.getHeight() + " "
                    + os.size() + " bytes " + (ok ? "uploaded" : "not accepted"));
        } catch (Throwable t) {
            AppLogger.w(TAG, "screenshot upload failed: " + t);
        } finally {
            bmp.recycle();
        }
    }

    private static synchronized ExecutorService io() {
        if (sIo == null) sIo = Executors.newSingleThreadExecutor();
        return sIo;
    }

    /**
     * POSTs body to {@code url + path}, signed as ContentSnapshot signs its uploads: accio, usr,
     * ref and the extra params in the query, then ts, sig and sig_v=2 over them and the body.
     * True when the server answers 200 with {@code {error:0}}.
     */
    static boolean postSigned(Context ctx, String path, String accio, Map<String, String> extra,
                              byte[] body, String contentType) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String usr = prefs.getString("usuari", "");
        final String ref = prefs.getString("num_serie", "");
        final String baseUrl = prefs.getString("url", "");
        if (usr.isEmpty() || ref.isEmpty() || baseUrl.isEmpty()) {
            AppLogger.w(TAG, accio + " upload skipped: device not set up");
            return false;
        }
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("accio", accio);
        params.put("usr", usr);
        params.put("ref", ref);
        params.putAll(extra);
        final long ts = System.currentTimeMillis() / 1000L;
        final String sig = HmacHelper.signV2Bytes(ts, ref, accio, params, body,
                HmacHelper.getOrCreateToken(ctx));
        final StringBuilder url = new StringBuilder(baseUrl).append(path).append('?');
        for (Map.Entry<String, String> e : params.entrySet()) {
            url.append(HmacHelper.urlEnc(e.getKey())).append('=')
                    .append(HmacHelper.urlEnc(e.getValue())).append('&');
        }
        url.append("ts=").append(ts).append("&sig=").append(sig).append("&sig_v=2");

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            final int code = conn.getResponseCode();
            String reply = "";
            try (InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                if (in != null) {
                    // Only the first 8 KiB of the reply is read.
                    final byte[] buf = new byte[8 * 1024];
                    int n = 0, got;
                    while (n < buf.length && (got = in.read(buf, n, buf.length - n)) > 0) n += got;
                    reply = new String(buf, 0, n, "UTF-8");
                }
            } catch (Throwable unreadable) {
            }
            if (code != HttpURLConnection.HTTP_OK) AppLogger.w(TAG, accio + " upload HTTP " + code);
            return code == HttpURLConnection.HTTP_OK && ContentSnapshot.replyOk(reply);
        } catch (Throwable t) {
            AppLogger.w(TAG, accio + " upload failed: " + t.getMessage());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
