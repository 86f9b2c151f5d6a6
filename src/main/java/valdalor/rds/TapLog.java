package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tap, act and view collector. Every event is appended as one JSON object per
 * line to an open file, which is sealed into a batch file at 250 events or
 * {@link #SEAL_AT_BYTES}. Sealed batches are capped at 32 files / 1 MB; the
 * oldest batch is dropped first and its events are added to the dropped count.
 * Tap lines: {"t":ms,"x":0..1,"y":0..1,"m":mark,"o":"l|p"}, x right, y down.
 * Only finger or stylus touch-downs are recorded.
 */
public final class TapLog {

    /**
     * Log tag used for every AppLogger line this class writes.
     */
    private static final String TAG = "TAPLOG";
    private static final String DIR = "taplog";
    private static final String OPEN_FILE = "current.ndjson";
    private static final int SEAL_AT_EVENTS = 250;
    /**
     * Byte cap summed over sealed batches only; prune deletes oldest batches until the total is at
     * or below it.
     */
    private static final long MAX_BYTES = 1024 * 1024;
    // Cap on sealed batches kept on disk.
    private static final int MAX_FILES = 32;
    /**
     * Checked after a line is written, so an open file can pass this by up to one line before it
     * is sealed.
     */
    static final long SEAL_AT_BYTES = 128 * 1024;

    // Read live on every event; when false nothing is recorded.
    public static final String PREF_ENABLED = "taplog_enabled";

    // Taps accepted per one-minute window; the rest are dropped and counted.
    private static final int MAX_TAPS_PER_MIN = 600;

    // Events the collector discarded (rate cap, disk cap).
    private static final String PREF_DROPPED = "taplog_dropped";

    /**
     * sPending and sPendingAt are parallel lists: index i of one always pairs with index i of the
     * other, so every add and remove must touch both.
     */
    private static final ArrayList<JSONObject> sPending = new ArrayList<>();
    /**
     * Hold times come from SystemClock.uptimeMillis, not wall-clock time.
     */
    private static final ArrayList<Long> sPendingAt = new ArrayList<>();
    /**
     * When this many taps are held, the oldest is written unmerged before a new one is held.
     */
    private static final int MAX_PENDING = 16;
    /**
     * A tap held this long is written without a collector match.
     */
    static final long MERGE_HOLD_MS = 2500;
    /**
     * A collector tap merges only with a held tap whose "t" is at most this many ms away.
     */
    static final long MERGE_MATCH_MS = 500;
    /**
     * Created on the first hold and reused after that.
     */
    private static Handler sMainHandler;

    // Lines appended to the open file since it was last sealed.
    private static int sOpenEvents;

    private TapLog() {}

    /** Settings callback: drop the open file, sealed batches, held taps and
     *  refusal bookkeeping. */
    public static synchronized void clear(Context ctx) {
        // Sealed batches go before the open file.
        for (File f : pending(ctx)) //noinspection ResultOfMethodCallIgnored
            f.delete();
        File open = new File(new File(ctx.getApplicationContext().getFilesDir(), DIR), OPEN_FILE);
        //noinspection ResultOfMethodCallIgnored
        open.delete();
        // The open file was just deleted, so its line count starts again.
        sOpenEvents = 0;
        sPending.clear();
        sPendingAt.clear();
        // Only the refusal map is removed; the dropped count and the touch-seen flag are kept.
        try {
            PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                    .edit().remove(PREF_REFUSALS).apply();
        } catch (Throwable ignored) {}
        AppLogger.i(TAG, "queued taps cleared");
    }

    public static synchronized void clearDropped(Context ctx, int n) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
            // Floored at zero: a count of 5 cleared by 8 leaves 0.
            int left = Math.max(0, sp.getInt(PREF_DROPPED, 0) - n);
            sp.edit().putInt(PREF_DROPPED, left).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * number of events the collector itself discarded (rate, disk cap)
     * since the last clear.
     */
    public static int droppedCount(Context ctx) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                    .getInt(PREF_DROPPED, 0);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Adds events dropped by an outside collector to the dropped count. */
    public static void noteCollectorDropped(Context ctx, int n) {
        try {
            // n is added as given to the same counter used by the rate and disk caps.
            noteDropped(ctx.getApplicationContext(), n);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Record one human touch-down on {@code v} as coordinates normalized to the
     * view's size, with {@code mark} as the tap kind.
     */
    public static void record(Context ctx, MotionEvent ev, View v, String mark) {
        try {
            // A non-touch-down event or a non-finger tool returns before the touch-seen flag is
            // set.
            if (ctx == null || ev == null || v == null || !isHumanTouchDown(ev)) {
                return;
            }
            Context app = ctx.getApplicationContext();
            // Comes before the enabled check, so touches are noted even while recording is off.
            noteTouchSeen(app);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
            if (!sp.getBoolean(PREF_ENABLED, true)) {
                return;
            }
            // h >= w below writes a square view as portrait.
            int w = v.getWidth();
            int h = v.getHeight();
            // A view not yet measured is skipped before the rate check, so it uses none of the
            // minute's budget.
            if (w <= 0 || h <= 0) {
                return;
            }
            // Runs after the enabled check, so taps while disabled never count toward the cap.
            if (!withinRateCap(app)) {
                return;
            }
            JSONObject o = new JSONObject();
            // Wall-clock ms. mergeCollectorTap compares this against the collector's "t".
            o.put("t", System.currentTimeMillis());
            o.put("x", norm(ev.getX(), w));
            o.put("y", norm(ev.getY(), h));
            o.put("m", mark == null ? "" : mark);
            // Orientation written per event.
            o.put("o", h >= w ? "p" : "l");
            // While merging is armed the tap is held so a collector tap for the
            // same instant can be folded into it.
            if (sMergeActive) {
                holdForMerge(app, o);
                return;
            }
            append(app, o.toString());
        } catch (Throwable t) {
            try {
                AppLogger.w(TAG, "tap not recorded: " + t);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Position over size, clamped to 0..1 and rounded to three decimals;
     *  0 for a non-positive size or NaN. */
    public static double norm(float pos, int size) {
        // Examples: 540 over 1080 is 0.5, -3 becomes 0.0, 1200 over 1080 becomes 1.0, and 0.12345
        // becomes 0.123.
        double clamped = 0.0;
        if (size <= 0) {
            return 0.0;
        }
        double ratio = (double) pos / size;
        if (Double.isNaN(ratio)) {
            return 0.0;
        }
        // Negative ratios stay 0.0. NaN was already returned above.
        if (ratio >= 0.0) {
            clamped = ratio;
        }
        return Math.round((clamped > 1.0 ? 1.0 : clamped) * 1000.0) / 1000.0;
    }

    /**
     * Record an act line: a copy of {@code act} marked with {@code "_k":"a"},
     * appended directly.
     */
    public static void recordAct(Context ctx, JSONObject act) {
        try {
            Context app = ctx.getApplicationContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
            if (!sp.getBoolean(PREF_ENABLED, true)) {
                return;
            }
            // Round-trip through a string so the caller's object is not changed. An existing "_k"
            // in act is overwritten.
            JSONObject o = new JSONObject(act.toString());
            o.put(KIND_KEY, ACT_MARK_VALUE);
            append(app, o.toString());
            // optString gives "" for a missing "c" or "a".
            AppLogger.i(TAG, "act queued c=" + o.optString("c") + " a=" + o.optString("a"));
        } catch (Throwable t) {
            try {
                AppLogger.w(TAG, "act not recorded: " + t);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Record one view line, marked with {@code "_k":"v"}, same shape as {@link #recordAct}. */
    public static void recordView(Context ctx, JSONObject view) {
        try {
            Context app = ctx.getApplicationContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
            if (!sp.getBoolean(PREF_ENABLED, true)) {
                return;
            }
            JSONObject o = new JSONObject(view.toString());
            // Must stay the same literal that countLines and splitBatch look for.
            o.put(KIND_KEY, "v");
            append(app, o.toString());
            AppLogger.i(TAG, "view queued c=" + o.optString("c") + " d=" + o.optLong("d"));
        } catch (Throwable t) {
            try {
                AppLogger.w(TAG, "view not recorded: " + t);
            } catch (Throwable ignored) {
            }
        }
    }

    // Line kind key and the value that marks an act line.
    static final String KIND_KEY = "_k";
    static final String ACT_MARK_VALUE = "a";

    /** Writes held taps: all of them when {@code all}, else only those held
     *  for at least {@link #MERGE_HOLD_MS}. */
    public static synchronized void flushPending(Context ctx, boolean all) {
        try {
            if (sPending.isEmpty()) {
                return;
            }
            Context app = ctx.getApplicationContext();
            // Same clock as sPendingAt.
            long now = SystemClock.uptimeMillis();
            // Held taps are in hold order, so the loop stops at the first one that is still too
            // young.
            while (!sPending.isEmpty() && (all || now - sPendingAt.get(0) >= MERGE_HOLD_MS)) {
                JSONObject held = sPending.remove(0);
                sPendingAt.remove(0);
                append(app, held.toString());
            }
        } catch (Throwable t) {
            try {
                AppLogger.w(TAG, "held taps not written: " + t);
            } catch (Throwable ignored) {
            }
        }
    }

    private static synchronized void holdForMerge(Context ctx, JSONObject o) {
        // The evicted tap is written without merging. A failed write loses it, but its time is
        // still removed so the two lists stay aligned.
        if (sPending.size() >= MAX_PENDING) {
            try {
                append(ctx, sPending.remove(0).toString());
            } catch (Throwable ignored) {
            }
            sPendingAt.remove(0);
        }
        sPending.add(o);
        // Hold time for the matching entry in sPending.
        sPendingAt.add(SystemClock.uptimeMillis());
        try {
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
            // One delayed flush per held tap. The extra 50 ms makes sure this tap has reached
            // MERGE_HOLD_MS when it runs. all=false leaves younger taps held.
            sMainHandler.postDelayed(() -> flushPending(ctx, false), MERGE_HOLD_MS + 50);
        } catch (Throwable t) {
            // Without a main looper, write the held taps synchronously.
            flushPending(ctx, true);
        }
    }

    /** True while tap merging is armed. */
    private static volatile boolean sMergeActive;
    /** The owner that armed merging, so only it can disarm. */
    private static Object sMergeOwner;

    /** Arms or disarms merging of held taps with collector taps. Only the owner
     *  that armed it can disarm it; disarming writes every held tap. */
    public static synchronized void setMergeActive(Context ctx, Object owner, boolean on) {
        if (on) {
            // Arming again replaces the owner; the earlier owner can then no longer disarm.
            sMergeOwner = owner;
            sMergeActive = true;
            return;
        }
        // Reference comparison, not equals.
        if (owner != sMergeOwner) return; // not ours to disarm
        sMergeOwner = null;
        sMergeActive = false;
        flushPending(ctx, true);
    }

    public static boolean mergeActive() {
        // Volatile read without taking the class lock.
        return sMergeActive;
    }

    /** Index of the time closest to {@code wireT} within {@code windowMs}, or -1. */
    public static int matchIndex(long[] tapT, long wireT, long windowMs) {
        // Ties keep the lower index because the test is strict. Times 1000 and 1400 against 1200
        // with a 500 window give 0. An empty array gives -1.
        int best = -1;
        long bestGap = Long.MAX_VALUE;
        for (int i = 0; i < tapT.length; i++) {
            long d = Math.abs(tapT[i] - wireT);
            if (d <= windowMs && d < bestGap) {
                bestGap = d;
                best = i;
            }
        }
        return best;
    }

    /** Folds a collector tap into the held tap closest in time and writes it;
     *  false when none is within {@link #MERGE_MATCH_MS}. */
    public static synchronized boolean mergeCollectorTap(Context ctx, JSONObject signal) {
        try {
            // A missing or negative "t" never merges.
            long wireT = signal.optLong("t", -1);
            if (wireT < 0) {
                return false;
            }
            long[] ts = new long[sPending.size()];
            for (int i = 0; i < ts.length; i++) {
                // A held tap without "t" gets a time far from any real ms timestamp, so it never
                // matches.
                ts[i] = sPending.get(i).optLong("t", Long.MIN_VALUE / 2);
            }
            int i = matchIndex(ts, wireT, MERGE_MATCH_MS);
            if (i < 0) {
                return false;
            }
            // Only the matched tap leaves both lists; the rest stay held for their own flush.
            JSONObject o = sPending.remove(i);
            sPendingAt.remove(i);
            // Collector values replace tap values under the same key.
            annotate(o, signal);
            // Written at once, whatever its hold time.
            append(ctx.getApplicationContext(), o.toString());
            return true;
        } catch (Throwable t) {
            try {
                AppLogger.w(TAG, "collector tap not merged: " + t);
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    /**
     * Copies only c, cx, cy, pg and dz. Any other signal key is ignored.
     */
    public static void annotate(JSONObject o, JSONObject signal) throws JSONException {
        // Only keys present in the signal are copied; a missing key stays absent.
        for (String k : new String[]{"c", "cx", "cy", "pg", "dz"}) {
            if (signal.has(k)) o.put(k, signal.get(k));
        }
    }

    /**
     * Notes that a human touch was seen, without recording a tap.
     */
    public static void noteTouch(Context ctx, MotionEvent ev) {
        try {
            // Does not read PREF_ENABLED.
            if (ctx == null || ev == null || !isHumanTouchDown(ev)) {
                return;
            }
            noteTouchSeen(ctx.getApplicationContext());
        } catch (Throwable t) {
            try {
                AppLogger.w(TAG, "touch not noted: " + t);
            } catch (Throwable ignored) {
            }
        }
    }

    /** True for a finger or stylus ACTION_DOWN. */
    private static boolean isHumanTouchDown(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // At ACTION_DOWN the only pointer is index 0. Mouse, eraser and unknown tools are rejected
        // below.
        int t = ev.getToolType(0);
        return t == MotionEvent.TOOL_TYPE_FINGER || t == MotionEvent.TOOL_TYPE_STYLUS;
    }

    // Its own pref, not tied to PREF_ENABLED: a touch is noted even while
    // recording is switched off.
    private static final String PREF_TOUCH_SEEN = "taplog_touch_seen";

    private static void noteTouchSeen(Context app) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
            // One-way flag: written only on the first sighting, and clear() never resets it.
            if (!sp.getBoolean(PREF_TOUCH_SEEN, false)) {
                sp.edit().putBoolean(PREF_TOUCH_SEEN, true).apply();
                AppLogger.i(TAG, "first touch observed on this screen");
            }
        } catch (Throwable ignored) {
        }
    }

    /** True once a human touch has been seen on this install. */
    public static boolean everSeenTouch(Context ctx) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                    .getBoolean(PREF_TOUCH_SEEN, false);
        } catch (Throwable t) {
            return false;
        }
    }

    // --- write side ---------------------------------------------------

    /** Appends one line to the open file and seals it at SEAL_AT_EVENTS lines
     *  or SEAL_AT_BYTES. */
    private static synchronized void append(Context app, String line) throws IOException {
        File dir = new File(app.getFilesDir(), DIR);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File open = new File(dir, OPEN_FILE);
        // Opened in append mode and closed per line, so each line is flushed before append
        // returns.
        try (FileOutputStream fos = new FileOutputStream(open, true)) {
            // JSONObject.toString escapes newlines, so each event stays on exactly one line.
            fos.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            fos.flush();
        }
        // In-memory count only. After a process restart it starts at 0 while the file may already
        // have lines; the byte check still applies.
        sOpenEvents++;
        if (sOpenEvents >= SEAL_AT_EVENTS || open.length() >= SEAL_AT_BYTES) {
            seal(app);
        }
    }

    /** Lines in a batch file, not counting view lines. */
    private static int countLines(File f) {
        int n = 0;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Counts taps and acts. The match relies on toString writing "_k":"v" with no
                // spaces. An unreadable file returns the count so far.
                if (!line.contains("\"" + KIND_KEY + "\":\"v\"")) n++;
            }
        } catch (Throwable ignored) {}
        return n;
    }

    /** Promote the open file to a sealed batch. */
    public static synchronized void seal(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            File dir = new File(app.getFilesDir(), DIR);
            File open = new File(dir, OPEN_FILE);
            // A missing or empty open file is not turned into a batch.
            if (!open.isFile() || open.length() == 0) return;
            // 32 lowercase hex digits, the form batchIdOf accepts. The ms prefix has no '-', so
            // the first dash separates the two.
            String id = UUID.randomUUID().toString().replace("-", "");
            File sealed = new File(dir, System.currentTimeMillis() + "-" + id + ".ndjson");
            // When the rename fails, the counter is kept and the lines stay in the open file.
            if (open.renameTo(sealed)) {
                sOpenEvents = 0;
                AppLogger.i(TAG, "sealed tap batch " + sealed.getName() + " (" + sealed.length() + " bytes)");
                // Caps are enforced after each seal, never while appending.
                prune(app);
            }
        } catch (Throwable t) {
            // Best-effort: a failed seal leaves the lines in the open file.
            AppLogger.w(TAG, "tap seal failed: " + t.getMessage());
        }
    }

    /** Seals the open file only when every pending batch has a recorded refusal. */
    public static synchronized void sealForUpload(Context ctx) {
        JSONObject map = readRefusals(ctx.getApplicationContext());
        // One pending batch without a refusal entry stops the seal. With no pending batches, the
        // open file is sealed.
        for (File f : pending(ctx)) {
            if (!map.has(batchIdOf(f))) {
                return;
            }
        }
        seal(ctx);
    }

    // --- batch limiting ------------------------------------------------------

    /** Counts taps per one-minute window; false once the window is over the cap. */
    private static synchronized boolean withinRateCap(Context app) {
        long now = System.currentTimeMillis();
        // A zero start means no window yet. A clock that moved backwards also starts a new window.
        if (sWindowStartMs == 0L || now - sWindowStartMs >= 60_000L || now < sWindowStartMs) {
            sWindowStartMs = now;
            sWindowCount = 0;
            sRateWarned = false;
        }
        // Counted before the check: taps 1 to 600 in a window pass, and the 601st is dropped.
        sWindowCount++;
        if (sWindowCount > MAX_TAPS_PER_MIN) {
            // Drop, count, and warn once per window.
            noteDropped(app, 1);
            if (!sRateWarned) {
                sRateWarned = true;
                AppLogger.w(TAG, "tap rate cap hit (>" + MAX_TAPS_PER_MIN
                        + "/min) - discarding until the next minute. A digitizer fault looks exactly like this.");
            }
            return false;
        }
        return true;
    }

    /**
     * These three rate fields are only touched inside synchronized withinRateCap.
     */
    private static int sWindowCount;
    private static long sWindowStartMs;
    private static boolean sRateWarned;

    /** Upload modes: "web" when {@code mode} (or, if it is empty, {@code fallback})
     *  is "web", otherwise "play". */
    public static String envelopeMode(String mode, String fallback) {
        // A non-empty mode wins even when it is not "web". The comparison is case-sensitive, so
        // "WEB" gives "play".
        if (mode != null && !mode.isEmpty()) {
            return "web".equals(mode) ? "web" : "play";
        }
        return "web".equals(fallback) ? "web" : "play";
    }

    /** Most tap lines carried per envelope. */
    static final int MAX_TAPS_PER_ENVELOPE = 2000;
    /** Most view lines carried per envelope. */
    static final int MAX_VIEWS_PER_ENVELOPE = 500;
    /** Most act lines carried per envelope; the rest are counted in actsOver. */
    static final int MAX_ACTS_PER_ENVELOPE = 500;

    /** One batch body split into tap, view and act arrays, with the view and
     *  act line counts and the number of acts past the cap. */
    public static final class Split {
        final JSONArray taps = new JSONArray();
        final JSONArray views = new JSONArray();
        final JSONArray acts = new JSONArray();
        /**
         * viewLines and actLines count every such line, carried or not.
         */
        int viewLines;
        int actLines;
        int actsOver;
    }

    /**
     * Split one batch body into envelope-shaped arrays; unparseable lines are
     * skipped one by one.
     * <ul>
     *   <li>Taps past {@link #MAX_TAPS_PER_ENVELOPE} are not carried.</li>
     *   <li>Views are carried only with {@code carryViews}, up to
     *       {@link #MAX_VIEWS_PER_ENVELOPE}, with the mark removed.</li>
     *   <li>Acts are not carried by this overload.</li>
     * </ul>
     */
    public static Split splitBatch(String body, boolean carryViews) {
        return splitBatch(body, carryViews, false);
    }

    /**
     * Acts are carried only when both {@code carryViews} and {@code carryActs}
     * are set, up to {@link #MAX_ACTS_PER_ENVELOPE} with the mark removed;
     * further acts are counted in {@code actsOver}.
     */
    public static Split splitBatch(String body, boolean carryViews, boolean carryActs) {
        Split out = new Split();
        // A null body gives an empty Split.
        if (body == null) return out;
        for (String line : body.split("\n")) {
            // Blank lines, including the one after a trailing newline, are skipped.
            if (line.trim().isEmpty()) continue;
            JSONObject o;
            try {
                o = new JSONObject(line);
            } catch (Exception bad) {
                continue;            // one torn line cannot poison the batch
            }
            // Act lines are checked before view lines. A non-string "_k" matches neither and is
            // carried as a tap.
            if (ACT_MARK_VALUE.equals(o.opt(KIND_KEY))) {
                out.actLines++;
                if (carryViews && carryActs) {
                    // actsOver counts only when acts are carried. Acts skipped because the flags
                    // are off appear only in actLines.
                    if (out.acts.length() >= MAX_ACTS_PER_ENVELOPE) {
                        out.actsOver++;
                    } else {
                        o.remove(KIND_KEY);
                        out.acts.put(o);
                    }
                }
                continue;
            }
            if ("v".equals(o.opt(KIND_KEY))) {
                out.viewLines++;
                // Views past the cap are counted in viewLines but not carried.
                if (carryViews && out.views.length() < MAX_VIEWS_PER_ENVELOPE) {
                    o.remove(KIND_KEY);
                    out.views.put(o);
                }
                continue;
            }
            // Taps past the cap are neither carried nor counted. Any other "_k" value also lands
            // here as a tap.
            if (out.taps.length() < MAX_TAPS_PER_ENVELOPE) out.taps.put(o);
        }
        return out;
    }

    // --- batch retention ------------------------------------------------------

    /**
     * Pending sealed batches, oldest first. The open {@link #OPEN_FILE} is
     * excluded.
     */
    public static File[] pending(Context ctx) {
        File dir = new File(ctx.getApplicationContext().getFilesDir(), DIR);
        File[] ls = dir.listFiles(TapLog::isBatchFile);
        if (ls == null) return new File[0];
        // Ordered by last write time, not by the ms prefix in the name.
        Arrays.sort(ls, TapLog::compareByModified);
        return ls;
    }

    static boolean isBatchFile(File d, String name) { return name.endsWith(".ndjson") && !name.equals(OPEN_FILE); }
    static int compareByModified(File x, File y) { return Long.compare(x.lastModified(), y.lastModified()); }
    static void flushHeldTaps(Context ctx) { flushPending(ctx, false); }

    private static void prune(Context ctx) {
        try {
            File[] files = pending(ctx); // oldest first
            long total = 0;
            for (File f : files) total += f.length();
            int i = 0;
            // Example: 33 batches under 1 MB lose only the oldest. A larger total keeps deleting
            // oldest first until both caps hold.
            while (i < files.length
                    && (files.length - i > MAX_FILES || total > MAX_BYTES)) {
                int lines = countLines(files[i]);
                AppLogger.w(TAG, "tap buffer cap reached, dropping oldest batch "
                        + files[i].getName() + " (~" + lines + " taps)");
                // View lines in the batch are not added to the dropped count.
                noteDropped(ctx, lines);
                total -= files[i].length();
                //noinspection ResultOfMethodCallIgnored
                files[i].delete();
                i++;
            }
        } catch (Throwable ignored) {
        }
    }

    /** Count events the collector itself discarded. */
    private static synchronized void noteDropped(Context app, int touches) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
            // Read-modify-write under the class lock, so increments inside this process are not
            // lost.
            sp.edit().putInt(PREF_DROPPED, sp.getInt(PREF_DROPPED, 0) + touches).apply();
        } catch (Throwable ignored) {
        }
    }

    // --- upload replies and refusals ------------------------------------------

    /** Refusal bookkeeping {@code batchId -> [count, dueAtMs]} in shared prefs. */
    private static final String PREF_REFUSALS = "taplog_refusals";
    /** Cumulative count of refusals. */
    public static final String PREF_REFUSED_TOTAL = "taplog_refused_total";
    /** Grace before {@code dueAtMs} within which a retry already counts as due. */
    private static final long REFUSAL_DUE_SLACK_MS = 60_000;
    /** First refusal backoff, and the cap that refusalBackoffMs doubles up to. */
    static final long REFUSAL_BACKOFF_BASE_MS = 300_000L;
    static final long REFUSAL_BACKOFF_MAX_MS = 3_600_000L;

    /** Outcome of an upload reply; only STORED and DUPLICATE delete the batch. */
    public enum Reply {
        STORED,
        DUPLICATE,
        TRANSIENT,
        REFUSED,
        UNPARSEABLE;

        public boolean deletesBatch() { return this == STORED || this == DUPLICATE; }
    }

    /** error 0 is STORED (DUPLICATE when {@code duplicate} is 1), error 2 is REFUSED,
     *  any other code TRANSIENT; a missing body, non-JSON or a non-integer error is
     *  UNPARSEABLE. */
    public static Reply classifyReply(String replyBody) {
        if (replyBody == null) return Reply.UNPARSEABLE;
        JSONObject o;
        try { o = new JSONObject(replyBody); } catch (Throwable notJson) { return Reply.UNPARSEABLE; }
        Object err = o.opt("error");
        // Only a JSON integer counts. 0.0 and "0" are UNPARSEABLE.
        if (!(err instanceof Integer) && !(err instanceof Long)) return Reply.UNPARSEABLE;
        long code = ((Number) err).longValue();
        if (code == 0) {
            Object dup = o.opt("duplicate");
            // Any number whose long value is 1 counts, so 1.0 does too.
            return (dup instanceof Number && ((Number) dup).longValue() == 1)
                    ? Reply.DUPLICATE : Reply.STORED;
        }
        if (code == 2) return Reply.REFUSED;
        // Every code other than 0 and 2, negative ones included, is TRANSIENT.
        return Reply.TRANSIENT;
    }

    /** Backoff after the {@code n}-th refusal of one batch: 5 min, doubling,
     *  capped at 60 min. */
    public static long refusalBackoffMs(int n) {
        // n = 1, 2, 3 and 4 give 5, 10, 20 and 40 min. n of 5 or more gives 60 min. The loop stops
        // at the cap, so a large n cannot overflow.
        final long base = REFUSAL_BACKOFF_BASE_MS, cap = REFUSAL_BACKOFF_MAX_MS;
        if (n <= 1) return base;
        long d = base;
        for (int i = 1; i < n && d < cap; i++) d <<= 1;
        return Math.min(d, cap);
    }

    /** Due when {@code now} is within the slack of {@code dueAtMs}. A due time
     *  further out than the cap plus slack is taken as clock skew and is due. */
    public static boolean isDue(long dueAtMs, long now) {
        // Example: a due time 62 min ahead is more than 61 min out, so it counts as due at once.
        if (dueAtMs - now > REFUSAL_BACKOFF_MAX_MS + REFUSAL_DUE_SLACK_MS) return true;
        // Due from 60 s before dueAtMs onward.
        return now + REFUSAL_DUE_SLACK_MS >= dueAtMs;
    }

    /** True when this batch may be tried again (no tracked refusal => due). */
    public static synchronized boolean dueForAttempt(Context ctx, String id, long now) {
        Context app = ctx.getApplicationContext();
        JSONArray c = readRefusals(app).optJSONArray(id);
        // An entry without a due time reads as 0 and is due.
        return c == null || isDue(c.optLong(1, 0), now);
    }

    /** Removes this batch's refusal entry, if any. */
    public static synchronized void forgetRefusal(Context ctx, String id) {
        try {
            Context app = ctx.getApplicationContext();
            JSONObject map = readRefusals(app);
            // JSONObject.remove returns null when the id is absent, and then nothing is written.
            if (map.remove(id) == null) return;
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(PREF_REFUSALS, map.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /** Records one refusal for this batch with its next due time, adds it to
     *  the total and returns the batch's new refusal count. */
    public static synchronized int noteRefused(Context ctx, String id, long now) {
        try {
            Context app = ctx.getApplicationContext();
            JSONObject map = readRefusals(app);
            JSONArray c = map.optJSONArray(id);
            // The first refusal of a batch gives n = 1.
            int n = (c == null ? 0 : c.optInt(0, 0)) + 1;
            JSONArray next = new JSONArray();
            next.put(n);
            next.put(now + refusalBackoffMs(n));
            map.put(id, next);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
            // The map and the total are written in one editor.
            sp.edit().putString(PREF_REFUSALS, map.toString())
                    .putInt(PREF_REFUSED_TOTAL, sp.getInt(PREF_REFUSED_TOTAL, 0) + 1).apply();
            return n;
        } catch (Throwable t) {
            // When the write fails, 1 is returned as if this were a first refusal.
            return 1;
        }
    }

    /** This batch's refusal count (0 = none). */
    public static synchronized int refusalCount(Context ctx, String id) {
        JSONArray c = readRefusals(ctx.getApplicationContext()).optJSONArray(id);
        return c != null ? c.optInt(0, 0) : 0;
    }

    /** Drop refusal entries whose batch file is gone; keep every other one. */
    public static synchronized void sweepRefusals(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            JSONObject map = readRefusals(app);
            if (map.length() == 0) return;
            java.util.HashSet<String> live = new java.util.HashSet<String>();
            // Live ids come from file names; a name without an id adds "".
            for (File f : pending(app)) live.add(batchIdOf(f));
            ArrayList<String> forget = new ArrayList<String>();
            java.util.Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                if (!live.contains(id)) forget.add(id);
            }
            if (forget.isEmpty()) return;
            for (String id : forget) map.remove(id);
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(PREF_REFUSALS, map.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    private static JSONObject readRefusals(Context ctx) {
        try {
            String raw = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_REFUSALS, "");
            // Malformed stored JSON reads as an empty map.
            return (raw == null || raw.isEmpty()) ? new JSONObject() : new JSONObject(raw);
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    /** A batch's id is the 32-hex token between the first '-' and {@code .ndjson};
     *  "" when the name has none. */
    public static String batchIdOf(File f) {
        try {
            String n = f.getName();
            // Takes the first '-' and the last ".ndjson".
            int dash = n.indexOf('-'), dot = n.lastIndexOf(".ndjson");
            if (dash >= 0 && dot > dash + 1) {
                String id = n.substring(dash + 1, dot);
                // Lowercase only, matching UUID.toString.
                if (id.matches("[0-9a-f]{32}")) return id;
            }
        } catch (Throwable ignored) {
        }
        return "";
    }
}
