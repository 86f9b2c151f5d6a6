package valdalor.rds;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Best-effort JPEG snapshot of the content shown in a WebView, uploaded to
 * suport/upload_screenshot.php.
 *
 * <p>The view is drawn into a scaled bitmap on the calling thread; encoding plus upload
 * happen on a dedicated single-thread executor. A boolean guard keeps at most one capture
 * in flight so a slow upload can never queue work behind it.
 *
 * <p>A ledger per content key (ckey) decides when a key is due again. While the server asks
 * every capture to back off ({@link Outcome#PAUSE_ALL}) the capture stops for a bounded pause
 * rather than retrying on every call.
 */
final class ContentSnapshot {

    /**
     * Widest bitmap drawn. Wider views are scaled down to this width, keeping the aspect ratio.
     */
    private static final int MAX_WIDTH = 1280;

    private static final String TAG = "SNAPSHOT";

    /** A key stored successfully is not sent again within this window. */
    static final long RESEND_MS = 7 * 24 * 60 * 60 * 1000L;

    /** Retry delay after the first failed attempt; doubles per consecutive failure, up to a day. */
    static final long FAIL_BACKOFF_MS = 60 * 60 * 1000L;

    static final long DAY_MS = 24 * 60 * 60 * 1000L;

    static final String PREF_PAUSE_UNTIL = "content_snap_pause_until";

    static final String PREF_PAUSE_COUNT = "content_snap_pause_count";

    static final String PREF_LEDGER = "content_snap_ledger";

    /** Upper bound on the encoded JPEG size. */
    static final int MAX_BYTES = 1536 * 1024;

    /**
     * The ledger keeps at most this many ckeys. Past that, the stalest entry is evicted in
     * noteResult.
     */
    static final int MAX_LEDGER = 300;

    /**
     * Created lazily by io() and never shut down. It has one thread, so encodes and uploads run
     * strictly one after another.
     */
    private static ExecutorService sIo;

    /**
     * True from the CAS in maybeCapture until doCapture's finally, or until a failed draw or
     * hand-off resets it.
     */
    private static final AtomicBoolean sInFlight = new AtomicBoolean(false);

    /**
     * Tried in order. The first encoding that is non-empty and within MAX_BYTES is sent.
     */
    private static final int[] JPEG_QUALITIES = {70, 50, 35};

    /** What one upload attempt means for the capture cadence. */
    public enum Outcome {
        /**
         * The server stored it ({@code {error:0}}). Recorded so the key is not taken again
         * before {@link #RESEND_MS}.
         */
        DONE,

        /**
         * This image will not be accepted: over {@link #MAX_BYTES} even at the lowest quality,
         * a {@code 413}, or a {@code 429} with reason {@code recent}. Recorded like a success,
         * so the key waits out {@link #RESEND_MS} as well.
         */
        REFUSED_KEY,

        /**
         * The server asked every capture to back off (a {@code 429} without reason
         * {@code recent}). The capture stops for a bounded pause.
         */
        PAUSE_ALL,

        /**
         * Anything else — a timeout, a dropped connection, an unparseable reply or another
         * status. The key is retried after {@link #backoffMs(int)}.
         */
        RETRY
    }

    private ContentSnapshot() {
    }

    /**
     * Example: attempts 1→1h, 2→2h, 3→4h, 4→8h, 5→16h, 6 and up→24h; attempts ≤ 1 gives one hour.
     * The loop stops once d reaches a day, so a large count cannot overflow.
     */
    public static long backoffMs(final int attempts) {
        long d = FAIL_BACKOFF_MS;
        for (int i = 1; i < attempts && d < DAY_MS; i++) d *= 2;
        return Math.min(d, DAY_MS);
    }

    public static Outcome classify(final int status, final String body) {
        // A 200 is only DONE when the body says error 0. A 200 with any other body is retried.
        if (status == HttpURLConnection.HTTP_OK) {
            return replyOk(body) ? Outcome.DONE : Outcome.RETRY;
        }
        if (status == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) return Outcome.REFUSED_KEY;
        if (status == 429) {
            String reason = "";
            try {
                reason = new JSONObject(body == null ? "" : body.trim()).optString("reason", "");
            } catch (final Throwable ignored) {
                // An unlabelled 429 is treated as the global limit — the pause is bounded.
            }
            return "recent".equals(reason) ? Outcome.REFUSED_KEY : Outcome.PAUSE_ALL;
        }
        return Outcome.RETRY;
    }

    /**
     * True when ckey may be captured now. A missing key has never been tried, so it is due.
     */
    public static boolean due(final JSONObject ledger, final String ckey, final long nowMs) {
        final JSONArray entry = ledger.optJSONArray(ckey);
        if (entry == null) return true;
        final long lastOkMs = entry.optLong(0, 0L);
        final long nextRetryMs = entry.optLong(1, 0L);

        // timestamps too far in the future are treated as corrupt
        if (lastOkMs > nowMs + DAY_MS || nextRetryMs > nowMs + 2L * DAY_MS) return true;
        // Must follow the check above: a success stamp in the future makes nowMs - lastOkMs negative,
        // which would otherwise keep the key blocked until the clock catches up.
        if (lastOkMs > 0 && nowMs - lastOkMs < RESEND_MS) return false;
        // After a failure, nextRetryMs holds the end of the backoff. After a success older than
        // RESEND_MS, nextRetryMs is 0, so the key is due.
        return nowMs >= nextRetryMs;
    }

    /**
     * UTF-8 is a standard charset, so the raw-string fallback is not expected to be taken.
     */
    private static String enc(final String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (final Exception e) {
            return s;
        }
    }

    /**
     * synchronized so two first callers cannot create two executors.
     */
    private static synchronized ExecutorService io() {
        if (sIo == null) sIo = Executors.newSingleThreadExecutor();
        return sIo;
    }

    static void doCapture(final Bitmap bmp, final String ckey,
                                  final Context appCtx, final SharedPreferences prefs) {
        // Starts as RETRY, so any throw before upload returns is recorded as a failure with
        // backoff.
        Outcome outcome = Outcome.RETRY;
        long retryAfterMs = -1L;
        try {
            byte[] out = null;
            for (final int q : JPEG_QUALITIES) {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, q, os);
                if (os.size() > 0 && os.size() <= MAX_BYTES) {
                    out = os.toByteArray();
                    break;
                }
            }

            // Every quality was too large, so nothing is uploaded. The key is recorded as refused
            // and waits out RESEND_MS.
            if (out == null) {
                outcome = Outcome.REFUSED_KEY;
                AppLogger.w(TAG, "content snapshot over " + MAX_BYTES
                        + " bytes even at the lowest quality, skipped for " + (RESEND_MS / DAY_MS)
                        + " days ckey=" + ckey);
            } else {
                // A one-element array carries the Retry-After value out of upload alongside its
                // return value.
                final long[] ra = {-1L};
                outcome = upload(appCtx, ckey, out, ra);
                retryAfterMs = ra[0];
            }
        } catch (final Throwable t) {
            AppLogger.w(TAG, "content snapshot failed: " + t);
        } finally {
            try {
                // Always released here, on success or failure. The bitmap is not used after this
                // task.
                bmp.recycle();
            } catch (final Throwable ignored) {}
            try {
                final long now = System.currentTimeMillis();
                // Re-read rather than reusing the caller's copy, so the result is folded into the
                // latest stored ledger.
                final JSONObject ledger = noteResult(readLedger(appCtx), ckey, outcome, now);
                writeLedger(appCtx, ledger);

                final SharedPreferences.Editor ed = prefs.edit();
                if (outcome == Outcome.PAUSE_ALL) {
                    // Counts consecutive PAUSE_ALL outcomes. Without Retry-After the pause doubles
                    // with it: 1h, 2h, 4h, up to a day.
                    final int count = prefs.getInt(PREF_PAUSE_COUNT, 0) + 1;
                    final long until = now + pauseMs(retryAfterMs, count);
                    ed.putInt(PREF_PAUSE_COUNT, count).putLong(PREF_PAUSE_UNTIL, until);
                    AppLogger.w(TAG, "content snapshots paused for "
                            + ((until - now) / (60 * 1000L)) + " min (server limit)");
                } else if (outcome == Outcome.DONE) {
                    // Only a stored upload ends the pause streak. RETRY and REFUSED_KEY leave the
                    // count as it is.
                    ed.remove(PREF_PAUSE_COUNT).remove(PREF_PAUSE_UNTIL);
                }
                ed.apply();
            } catch (final Throwable ignored) {}
            // Cleared last, after the ledger is written, so the next capture's due check sees this
            // result. SharedPreferences.apply updates the in-memory copy at once.
            sInFlight.set(false);
        }
    }

    /**
     * Captures a snapshot of {@code view} for {@code ckey} when capture is allowed, not paused
     * and the key is due.
     *
     * <p>The drawing is a single bitmap scale/copy on the calling thread; JPEG compression and
     * the upload are handed off to the IO executor, guarded by {@link #sInFlight}.
     *
     * @param activity activity whose application context is used for prefs, ledger and upload
     * @param view     the WebView to draw
     * @param ckey     content key; the ledger tracks the last snapshot per ckey
     */
    public static void maybeCapture(final Activity activity, final WebView view,
                                    final String ckey) {
        try {
            if (activity == null || view == null || ckey == null) return;
            if (!InteractionV2.sendV2()) return;
            if (!ScreenshotConsent.allowsCapture(activity)) return;

            final Context appCtx = activity.getApplicationContext();
            final long now = System.currentTimeMillis();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);

            // ledger and pause checks (before allocating heavy objects)
            if (paused(prefs.getLong(PREF_PAUSE_UNTIL, 0L), now)) return;
            if (!due(readLedger(appCtx), ckey, now)) return;

            final int vw = view.getWidth();
            final int vh = view.getHeight();
            // A view not yet laid out reports zero size, so there is nothing to draw.
            if (vw <= 0 || vh <= 0) return;

            // if previous capture is still encoding skip this one
            if (!sInFlight.compareAndSet(false, true)) return;

            // scale down wide displays to cap memory and upload size
            final float scale = Math.min(1f, (float) MAX_WIDTH / vw);
            // Example: 1920×1080 gives scale 0.667 and a 1280×720 bitmap, while an 800-wide view
            // keeps scale 1. max(1, …) stops a short, very wide view from rounding to zero height.
            final int bw = Math.max(1, Math.round(vw * scale));
            final int bh = Math.max(1, Math.round(vh * scale));

            final Bitmap bmp;
            try {
                // RGB_565 uses two bytes per pixel and no alpha, so 1280×720 is about 1.8 MB.
                bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.RGB_565);
                final Canvas canvas = new Canvas(bmp);
                // Scaled first, so the translate below is in unscaled view pixels.
                canvas.scale(scale, scale);

                // keep screen alignment by removing the web view scroll offset
                canvas.translate(-view.getScrollX(), -view.getScrollY());
                // Drawing stays on the calling thread. Only the finished bitmap crosses to the
                // executor.
                view.draw(canvas);
            } catch (final Throwable t) {
                // The flag was taken above and no task will run, so it is released here.
                sInFlight.set(false);
                AppLogger.w(TAG, "content snapshot not drawn: " + t);
                return;
            }

            // the IO task clears sInFlight when it finishes
            io().execute(() -> doCapture(bmp, ckey, appCtx, prefs));
        } catch (final Throwable t) {
            // Also reached if the executor rejects the task. Releasing the flag keeps later
            // captures from being blocked for good.
            sInFlight.set(false);
            try {
                AppLogger.w(TAG, "content snapshot skipped: " + t);
            } catch (final Throwable ignored) {}
        }
    }

    // ---- ledger (pure) -----------------------------------------------------

    /**
     * Folds one attempt result into {@code ledger}. Each entry is
     * {@code [lastSuccessMs, nextRetryMs, consecutiveFailures]}. {@code DONE} and
     * {@code REFUSED_KEY} record the attempt time as the last success and clear the backoff;
     * {@code PAUSE_ALL} leaves the entry's success and failure count as they were.
     */
    public static JSONObject noteResult(final JSONObject ledger, final String ckey,
                                        final Outcome outcome, final long nowMs) {
        try {
            final JSONArray cur = ledger.optJSONArray(ckey);
            final long lastOkMs = cur == null ? 0L : cur.optLong(0, 0L);
            final int failures = cur == null ? 0 : cur.optInt(2, 0);
            final JSONArray entry = new JSONArray();
            switch (outcome) {
                case DONE:
                case REFUSED_KEY:
                    // Refusals are stored as successes, so the key is not taken again within
                    // RESEND_MS.
                    entry.put(nowMs).put(0L).put(0);
                    break;
                case PAUSE_ALL:
                    // The next-retry stamp is reset to 0, so this key is held back only by the
                    // global pause, not by its own entry.
                    entry.put(lastOkMs).put(0L).put(failures);
                    break;
                default:
                    final int n = failures + 1;
                    // Example: a third straight failure gives n=3 and a next attempt four hours
                    // out.
                    entry.put(lastOkMs).put(nowMs + backoffMs(n)).put(n);
                    break;
            }
            ledger.put(ckey, entry);
            while (ledger.length() > MAX_LEDGER) {   // evict the stalest ckey to stay bounded
                final Iterator<String> it = ledger.keys();
                String oldest = null;
                long oldestTs = Long.MAX_VALUE;
                while (it.hasNext()) {
                    final String k = it.next();
                    final JSONArray v = ledger.optJSONArray(k);
                    // Staleness is the later of last success and next retry. A non-array value
                    // scores 0 and goes first.
                    final long ts = v == null ? 0L
                            : Math.max(v.optLong(0, 0L), v.optLong(1, 0L));
                    if (ts < oldestTs) {
                        oldestTs = ts;
                        oldest = k;
                    }
                }
                // If every entry scores Long.MAX_VALUE nothing is picked, and eviction stops here
                // instead of looping.
                if (oldest == null) break;
                ledger.remove(oldest);
            }
        } catch (final Throwable ignored) {}
        // On an error the ledger is returned as far as it got, and the caller still writes it.
        return ledger;
    }

    // ---- pause (pure) ------------------------------------------------------

    public static long pauseMs(final long retryAfterMs, final int consecutive) {
        // The server's Retry-After wins, floored to one minute and already capped at a day.
        // Without one, the pause backs off by consecutive count: 1→1h, 2→2h.
        if (retryAfterMs >= 0) return Math.max(60 * 1000L, retryAfterMs);
        return backoffMs(consecutive);
    }

    /**
     * @return true while a PAUSE_ALL pause is still in force. A stored pause more than a day
     * and a minute ahead is ignored, so it cannot silence the capture indefinitely.
     */
    public static boolean paused(final long pauseUntilMs, final long nowMs) {
        // pauseMs never exceeds a day, so a day plus a minute of slack separates real pauses from
        // corrupt or clock-shifted values.
        return pauseUntilMs > nowMs && (pauseUntilMs - nowMs) <= DAY_MS + 60 * 1000L;
    }

    // ---- ledger persistence ------------------------------------------------

    private static JSONObject readLedger(final Context ctx) {
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            final String s = prefs.getString(PREF_LEDGER, "");
            if (s == null || s.isEmpty()) return new JSONObject();
            return new JSONObject(s);
        } catch (final Throwable t) {
            // A corrupt stored ledger starts over empty, making every key due.
            return new JSONObject();
        }
    }

    private static void writeLedger(final Context ctx, final JSONObject ledger) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // apply writes to disk asynchronously, but readLedger in the same process sees the new
        // value at once.
        prefs.edit().putString(PREF_LEDGER, ledger.toString()).apply();
    }

    // ---- upload (runs on the IO thread) -----------------------------------

    /**
     * True when the reply is a JSON object whose integer {@code error} field is 0.
     */
    public static boolean replyOk(final String reply) {
        try {
            // A null reply throws here and counts as not ok.
            final Object error = new JSONObject(reply.trim()).opt("error");
            // Only an integral 0 counts. A string "0" or 0.0 is rejected.
            return (error instanceof Integer || error instanceof Long) && ((Number) error).longValue() == 0L;
        } catch (final Throwable unparseable) {
            return false;
        }
    }

    /**
     * Parses a {@code Retry-After} header (seconds or an HTTP date) into milliseconds from
     * {@code nowMs}, clamped to [0, one day]. Returns -1 when absent or unreadable.
     */
    public static long retryAfterMs(final String header, final long nowMs) {
        if (header == null) return -1L;
        final String value = header.trim();
        if (value.isEmpty()) return -1L;
        long ms;
        // At most ten digits, so seconds times 1000 cannot overflow a long. Negative or fractional
        // values fall through to the date parse and fail.
        if (value.matches("[0-9]{1,10}")) {
            ms = Long.parseLong(value) * 1000L;
        } else {
            try {
                // A new instance per call, since SimpleDateFormat is not thread-safe. The pattern
                // is the RFC 1123 HTTP date.
                final DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                ms = format.parse(value).getTime() - nowMs;
            } catch (final Throwable t) {
                return -1L;
            }
        }
        // A date already past gives 0, which pauseMs then raises to one minute.
        return Math.min(ms < 0L ? 0L : ms, DAY_MS);
    }

    /**
     * Upload one encoded snapshot.
     *
     * <p>Deciding pause vs retry takes the status code AND the reply body together: the same
     * {@code 429} is either "halt now" or "this one key was just sent" depending on a field the
     * status line cannot see.
     */
    private static Outcome upload(final Context ctx, final String ckey, final byte[] jpeg,
                                  final long[] retryAfterMsOut) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String usr = prefs.getString("usuari", "");
        final String ref = prefs.getString("num_serie", "");
        final String baseUrl = prefs.getString("url", "");
        // Missing identity or base URL counts as a transient failure, so the key backs off and is
        // tried again.
        if (usr.isEmpty() || ref.isEmpty() || baseUrl.isEmpty()) return Outcome.RETRY;

        final String tabletToken = HmacHelper.getOrCreateToken(ctx);
        // Seconds since the epoch. The same value is signed and sent as ts.
        final long ts = System.currentTimeMillis() / 1000L;
        // LinkedHashMap keeps insertion order, the same order the fields take in the URL.
        final AbstractMap<String, String> params = new LinkedHashMap<>();
        params.put("accio", "screenshot");
        params.put("usr", usr);
        params.put("ref", ref);
        params.put("ckey", ckey);

        // The image bytes go into the signing call, so jpeg must not change between here and the
        // write.
        final String sig = HmacHelper.signV2Bytes(ts, ref, "screenshot", params, jpeg, tabletToken);
        final String url = baseUrl
                + "suport/upload_screenshot.php?accio=screenshot"
                + "&usr=" + enc(usr) + "&ref=" + enc(ref) + "&ckey=" + enc(ckey)
                + "&ts=" + ts + "&sig=" + sig + "&sig_v=2";

        HttpURLConnection conn = null;
        Outcome outcome;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "image/jpeg");
            // Sends a Content-Length and streams the body without the connection buffering another
            // copy.
            conn.setFixedLengthStreamingMode(jpeg.length);
            try (final OutputStream os = conn.getOutputStream()) {
                os.write(jpeg);
            }
            final int code = conn.getResponseCode();
            // Read for every status, but only a PAUSE_ALL outcome uses it.
            retryAfterMsOut[0] = retryAfterMs(
                    conn.getHeaderField("Retry-After"), System.currentTimeMillis());
            String reply = "";
            // Bounded on the success path as well: reading a body unbounded is how a broken
            // server becomes a memory problem on the player. An unreadable body counts as empty.
            try (final InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                // getInputStream throws on error statuses, hence the error stream from 400 up. It
                // may be null.
                if (stream != null) {
                    final ByteArrayOutputStream replyBytes = new ByteArrayOutputStream();
                    final byte[] chunk = new byte[1024];
                    int got;
                    int seen = 0;
                    // The read comes before the size test, so at most 8 KiB plus one chunk (9215
                    // bytes) is kept. A chunk read after the limit is dropped.
                    while ((got = stream.read(chunk)) > 0 && seen < 8 * 1024) {
                        replyBytes.write(chunk, 0, got);
                        seen += got;
                    }
                    reply = new String(replyBytes.toByteArray(), "UTF-8");
                }
            } catch (final Throwable unreadable) {
            }
            outcome = classify(code, reply);
            AppLogger.i(TAG, "content snapshot ckey=" + ckey + " bytes=" + jpeg.length
                    + " http=" + code + " -> " + outcome);
        } catch (final Throwable t) {
            AppLogger.w(TAG, "content snapshot upload failed: " + t.getMessage());
            // Connect, write and status failures all count as RETRY.
            return Outcome.RETRY;
        } finally {
            if (conn != null) conn.disconnect();
        }
        return outcome;
    }
}
