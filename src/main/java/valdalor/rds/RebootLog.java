/*
 * Keeps a durable JSON log of reboot records in the app's files directory and reconciles it with
 * the boot the device is in now. Each synchronized entry point (decided, failed, refused,
 * annotate, onShutdown, onProcessStart, refreshStamp) loads the whole file, edits it and writes it
 * back, so no in-memory copy is shared between calls. Boot stamps of boot UUID, boot_count and
 * uptime are saved on records and as last_boot, and rebootedBetween compares them to settle
 * decided records and to file reboots nobody decided. flush sends every record whose uploaded flag
 * is false in one POST. On acceptance markDelivered marks only those whose rev is unchanged, and
 * transport failures schedule retries from RETRY_MS on the main looper.
 */
package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Durable on-device log of the reboots the agent decides, refuses or observes.
 * Records are kept across restarts in reboot_log.json and uploaded to the
 * server in batches; a record stays pending until the server accepts it.
 */
final class RebootLog {

    /** Prefix of every uploaded line. */
    static final String LINE_PREFIX = "RDS-REBOOT-AUDIT ";

    /**
     * Tag passed to AppLogger for every message this class writes.
     */
    private static final String TAG = "REBOOT_AUDIT";

    /**
     * One shared generator for newUid, so each record uid comes from SecureRandom rather than a
     * time-seeded source.
     */
    private static final SecureRandom RNG = new SecureRandom();

    /** Delays between upload retries after a failure; past the last one the next flush resends. */
    static final long[] RETRY_MS = { 5000L, 10000L, 20000L, 40000L, 80000L, 160000L };

    /**
     * Created lazily on the main looper by retryAfterFailure and kept for later retries and for
     * retryReset to cancel through.
     */
    private static Handler sRetryHandler;
    /**
     * The pending retry runnable, kept so a new schedule or a reset can remove it; at most one
     * retry is queued at a time.
     */
    private static Runnable sRetry;
    /**
     * Index into RETRY_MS for the next failure; retryReset sets it back to 0 only after an
     * accepted upload.
     */
    private static int sRetryAttempt;
    /**
     * True while one upload is in flight; flush returns at once while it is set, and releaseFlush
     * clears it.
     */
    private static boolean sFlushing;

    /** Upper bound on the number of records kept. */
    static final int HARD_CAP = 512;

    /** Uploaded records kept as dedupe history across resyncs. */
    static final int KEEP_DELIVERED = 64;

    /** Refused-dedupe window. */
    static final long DEDUPE_MS = 60 * 60 * 1000L;

    /** Uptime after which a boot stamp is trusted next to a risen boot count. */
    static final long SETTLED_SECS = 600;

    static final long FLUSH_BEFORE_REBOOT_MS = 10_000L;

    /**
     * Lives under getFilesDir; save writes a ".tmp" sibling first and load renames an unparseable
     * file to a ".bad" sibling.
     */
    static final String FILE = "reboot_log.json";

    /**
     * Outcome values. A record starts as decided or refused, or as rebooted when onProcessStart
     * files an unexplained boot; decided records later become rebooted, failed or unknown.
     */
    static final String REBOOTED = "rebooted";
    static final String DECIDED = "decided";
    static final String REFUSED = "refused";
    static final String FAILED = "failed";
    static final String UNKNOWN = "unknown";

    /**
     * Values of a record's "why" field; onProcessStart itself files unexplained boots as local
     * (clean shutdown seen) or unknown.
     */
    static final String WHY_SCHEDULED = "scheduled";
    static final String WHY_REMOTE = "remote";
    static final String WHY_LOCAL = "local";
    static final String WHY_UNKNOWN = "unknown";

    static final String ORDER_FORCE_REINICI = "force_reinici";

    /**
     * All members are static, so the class is never instantiated.
     */
    private RebootLog() {}

    /** A boot's identity as this device can state it: id may be null and count -1 when unreadable. */
    public static final class Boot {
        final String id;     // boot UUID; null when unreadable
        final int count;     // Settings.Global boot_count; -1 = unreadable
        final long uptimeSecs; // seconds since this boot

        public Boot(String id, int count, long uptimeSecs) {
            this.id = id;
            this.count = count;
            this.uptimeSecs = uptimeSecs;
        }

        @Nullable
        public static Boot fromJson(@Nullable JSONObject o) {
            // The presence of uptime_secs is what marks a stamp, and toJson always writes it, so
            // any stamp it produced parses back. An empty or missing id becomes null and a missing
            // boot_count becomes -1; for example {"uptime_secs":42} gives Boot(null, -1, 42).
            if (o == null || !o.has("uptime_secs")) return null;
            return new Boot(
                    o.optString("id", "").isEmpty() ? null : o.optString("id"),
                    o.optInt("boot_count", -1),
                    o.optLong("uptime_secs", 0));
        }

        /**
         * Unreadable fields are left out instead of written as null or -1, and fromJson's defaults
         * restore them on the way back.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                if (id != null) o.put("id", id);
                if (count >= 0) o.put("boot_count", count);
                o.put("uptime_secs", uptimeSecs);
            } catch (Exception ignored) {}
            return o;
        }

        @Override
        public String toString() {
            // Used in the boot-evidence log line at process start, where unreadable fields print
            // as words instead of raw null or -1.
            return "boot_id=" + (id != null ? id : "unreadable")
                    + " boot_count=" + (count >= 0 ? String.valueOf(count) : "unreadable")
                    + " uptime=" + uptimeSecs + "s";
        }
    }

    /**
     * Builds a fresh record with count 1, rev 1 and uploaded false, decided_at and last_at both
     * set to atMs. order_id is written only when given and reason only when non-empty. It sets no
     * last_ms; callers add it, and both the refusal dedupe and the upload stripping in wireLine
     * rely on that field.
     */
    public static JSONObject newRecord(String uid, String why, String outcome,
            @Nullable String orderRef, @Nullable String reason, long atMs, @Nullable Boot before,
            String appVersion) {
        JSONObject r = new JSONObject();
        try {
            r.put("uid", uid);
            r.put("why", why);
            r.put("outcome", outcome);
            if (orderRef != null) r.put("order_id", orderRef);
            if (reason != null && !reason.isEmpty()) r.put("reason", reason);
            r.put("decided_at", iso(atMs));
            r.put("last_at", iso(atMs));
            r.put("count", 1);
            r.put("platform", "android");
            r.put("version", appVersion);
            if (before != null) r.put("boot_before", before.toJson());
            r.put("uploaded", false);
            r.put("rev", 1);
        } catch (Exception ignored) {}
        return r;
    }

    /** ISO 8601 UTC, second granularity. */
    public static String iso(long atMs) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Milliseconds are
        // dropped: atMs 0 gives "1970-01-01T00:00:00Z" and 999 gives the same.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(atMs));
    }

    /**
     * 16 random bytes written as two lowercase hex digits each; %02x prints a negative byte as its
     * unsigned value (-1 becomes "ff"), so the uid is always 32 characters.
     */
    public static String newUid() {
        byte[] b = new byte[16];
        RNG.nextBytes(b);
        StringBuilder sb = new StringBuilder(32);
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
        return sb.toString();
    }

    /**
     * Collapses each run of digits into "#", so refusals whose reasons differ only in numbers
     * share a key: "battery 15% < 20%" and "battery 9% < 20%" both become "battery #% < #%". Null
     * gives the empty key.
     */
    public static String reasonKey(@Nullable String reason) {
        if (reason == null) return "";
        return reason.replaceAll("[0-9]+", "#");
    }

    /**
     * Joins with "; "; a null or empty existing reason yields the extra text alone, with no
     * leading separator.
     */
    private static String appendReason(@Nullable String existing, String extra) {
        if (existing == null || existing.isEmpty()) return extra;
        return existing + "; " + extra;
    }

    // ── device reading ──────────────────────────────────────────────────

    /** The kernel's boot UUID, or null when it cannot be read. */
    @Nullable
    private static String readBootId() {
        // On Linux this file holds a UUID that changes on every boot; a single read of at most 64
        // bytes is enough for it.
        try (FileInputStream in = new FileInputStream("/proc/sys/kernel/random/boot_id")) {
            byte[] buf = new byte[64];
            int n = in.read(buf);
            String s = n > 0 ? new String(buf, 0, n, "US-ASCII").trim() : "";
            // A UUID, not shell output: never let odd bytes into the log.
            return s.matches("[0-9a-fA-F-]{16,40}") ? s.toLowerCase(Locale.US) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The system's stated reason for this boot, from sys.boot.reason, or null
     * when absent or malformed.  Runs getprop with a fixed argv (no shell) and
     * accepts only a short, charset-vetted value.
     */
    @Nullable
    private static String bootReason() {
        try {
            // Only the first read of up to 128 bytes is kept, and the process is destroyed right
            // after, so a longer or slower reply is cut off and then rejected or kept truncated by
            // the pattern check.
            Process p = Runtime.getRuntime().exec(new String[] { "getprop", "sys.boot.reason" });
            byte[] buf = new byte[128];
            int n = p.getInputStream().read(buf);
            p.destroy();
            String s = n > 0 ? new String(buf, 0, n, "US-ASCII").trim() : "";
            // Anything with spaces, quotes or over 64 characters is dropped rather than sanitised.
            return s.matches("[A-Za-z0-9_,.:-]{1,64}") ? s : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * boot_count stays -1 when the setting is missing or the read throws. Uptime comes from
     * elapsedRealtime, which counts deep sleep too, truncated to seconds: 599999 ms gives 599.
     */
    public static Boot currentBoot(Context ctx) {
        int count = -1;
        try {
            count = Settings.Global.getInt(ctx.getContentResolver(), "boot_count", -1);
        } catch (Throwable ignored) {}
        long uptime = SystemClock.elapsedRealtime() / 1000L;
        return new Boot(readBootId(), count, uptime);
    }

    // ── the file ────────────────────────────────────────────────────────

    /** Appends a note to the reason of the record with this uid and marks it for upload again. */
    public static synchronized void annotate(Context ctx, @Nullable String uid, @Nullable String note) {
        // A null uid or an empty note is a no-op, so callers can pass the null that decided
        // returns on failure.
        if (uid == null || note == null || note.isEmpty()) return;
        try {
            Context app = ctx.getApplicationContext();
            JSONObject root = load(app);
            JSONArray recs = records(root);
            // Every record with this uid is updated and touched, which raises its rev and sets
            // uploaded false so the next flush sends it again; no trim is needed since the count
            // is unchanged.
            for (int i = 0; i < recs.length(); i++) {
                JSONObject r = recs.optJSONObject(i);
                if (r == null || !uid.equals(r.optString("uid"))) continue;
                r.put("reason", appendReason(r.optString("reason", ""), note));
                touch(r, System.currentTimeMillis());
            }
            save(app, root);
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not note the reboot detail: " + t);
        }
    }

    /** Records a reboot the agent is about to perform; returns its uid, or null when it could not be written. */
    @Nullable
    public static synchronized String decided(Context ctx, String why, @Nullable String orderRef,
            @Nullable String reason) {
        try {
            Context app = ctx.getApplicationContext();
            long now = System.currentTimeMillis();
            JSONObject root = load(app);
            JSONArray recs = records(root);
            // The record carries the current boot as boot_before; onProcessStart compares it with
            // the next boot's stamp to settle the outcome.
            String uid = newUid();
            JSONObject r = newRecord(uid, why, DECIDED, orderRef, reason, now, currentBoot(app), BuildConfig.VERSION_NAME);
            // newRecord sets no last_ms, so it is added here for the bookkeeping that wireLine
            // strips before upload.
            r.put("last_ms", now);
            recs.put(r);
            // Trimmed on every insert so the file never grows past HARD_CAP records.
            root.put("records", trim(recs));
            save(app, root);
            AppLogger.i(TAG, "reboot audit: " + why + " reboot decided (uid " + uid + ")");
            return uid;
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not record the reboot decision: " + t);
            return null;
        }
    }

    /** Marks a decided reboot as failed, with the cause appended to its reason. */
    public static synchronized void failed(Context ctx, @Nullable String uid, String reason) {
        // A null uid, as decided returns when it could not write, leaves the log untouched.
        if (uid == null) return;
        try {
            Context app = ctx.getApplicationContext();
            long now = System.currentTimeMillis();
            JSONObject root = load(app);
            JSONArray recs = records(root);
            for (int i = 0; i < recs.length(); i++) {
                JSONObject r = recs.optJSONObject(i);
                if (r == null || !uid.equals(r.optString("uid"))) continue;
                // Once failed, the record is no longer decided, so onProcessStart will not revisit
                // it.
                r.put("outcome", FAILED);
                r.put("reason", appendReason(r.optString("reason", ""), reason));
                touch(r, now);
            }
            save(app, root);
            AppLogger.w(TAG, "reboot audit: reboot " + uid + " failed - " + reason);
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not record the failed reboot: " + t);
        }
    }

    public static synchronized void onShutdown(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            JSONObject root = load(app);
            JSONObject s = new JSONObject();
            // The shutdown note carries its own stamp; onProcessStart checks it against last_boot
            // to be sure the note was written in that boot.
            s.put("boot", currentBoot(app).toJson());
            s.put("at", iso(System.currentTimeMillis()));
            root.put("shutdown", s);
            // This boot is about to end: record it now, so the next start can
            // tell a clean shutdown from a reboot nobody made.
            root.put("last_boot", currentBoot(app).toJson());
            save(app, root);
            AppLogger.i(TAG, "the device is shutting down cleanly");
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not note the shutdown: " + t);
        }
    }

    /**
     * Reconcile the previous boot with this one: every decided record is
     * settled as rebooted, failed or unknown, and a reboot that nobody decided
     * is filed as a record of its own.
     */
    public static synchronized void onProcessStart(Context ctx) {
        // Order matters here: sawReboot must be computed before resolveDecided, because that call
        // rewrites every decided outcome and the scan would then match nothing.
        try {
            Context app = ctx.getApplicationContext();
            long now = System.currentTimeMillis();
            JSONObject root = load(app);
            JSONArray recs = records(root);
            Boot current = currentBoot(app);
            // Null on the very first run, which makes rebootedBetween return null, so no
            // unexplained record is filed then.
            Boot last = Boot.fromJson(root.optJSONObject("last_boot"));

            AppLogger.i(TAG, "boot evidence: " + current
                    + (last == null ? " (first run of the audit log)" : "; last seen " + last));

            boolean sawReboot = false;
            for (int i = 0; i < recs.length(); i++) {
                JSONObject r = recs.optJSONObject(i);
                if (r == null || !DECIDED.equals(r.optString("outcome"))) continue;
                // Any decided record whose stamp differs from the current boot means an ordered
                // reboot explains this boot.
                if (Boolean.TRUE.equals(rebootedBetween(
                        Boot.fromJson(r.optJSONObject("boot_before")), current))) sawReboot = true;
            }
            for (String line : resolveDecided(recs, current, now)) AppLogger.i(TAG, "reboot audit: " + line);

            // The shutdown note belongs to the last boot seen: that boot ended cleanly.
            JSONObject shutdown = root.optJSONObject("shutdown");
            // The shutdown note counts unless its stamp shows a different boot from last_boot;
            // when the evidence cannot say (null), it still counts as clean.
            boolean cleanShutdown = shutdown != null && last != null
                    && !Boolean.TRUE.equals(rebootedBetween(last,
                        Boot.fromJson(shutdown.optJSONObject("boot"))));

            // A reboot that no decided record explains gets a record of its own.
            JSONObject u = unexplainedBoot(last, current, sawReboot, cleanShutdown, now, newUid(),
                    BuildConfig.VERSION_NAME, cleanShutdown ? null : bootReason());
            if (u != null) {
                recs.put(u);
                AppLogger.w(TAG, "reboot audit: " + u.optString("why") + " reboot recorded - "
                        + u.optString("reason"));
            }

            // last_boot moves to this boot so the next start compares against it, and the shutdown
            // note is removed so it cannot be applied to a later boot.
            root.put("records", trim(recs));
            root.put("last_boot", current.toJson());
            root.remove("shutdown");
            save(app, root);
        } catch (Throwable t) {
            AppLogger.w(TAG, "reboot audit at start failed: " + t);
        }
    }

    /**
     * A reboot that no decision explains, as a record -- or null not to file one.
     * sys.boot.reason, when known, is appended to the reason text.
     */
    @Nullable
    public static JSONObject unexplainedBoot(@Nullable Boot last, Boot current, boolean rebootDecided,
            boolean cleanShutdown, long now, String uid, String version,
            @Nullable String bootReason) {
        // Returns null when a decided reboot explains the boot or when rebootedBetween answers
        // false or cannot say; only a definite reboot is filed. The uid, time and boot reason come
        // in as arguments, so the method reads no device state.
        if (rebootDecided || !Boolean.TRUE.equals(rebootedBetween(last, current))) return null;
        String reason = cleanShutdown
                ? "a boot this agent did not order; the previous boot shut down cleanly (ACTION_SHUTDOWN seen), so a person, the system or an update restarted it"
                : "a boot this agent did not order, and no clean shutdown was seen: a power cut, a crash, a watchdog or adb reboot";
        if (bootReason != null && !bootReason.isEmpty())
            reason = reason + " (sys.boot.reason=" + bootReason + ")";
        // The previous boot's stamp becomes boot_before, and the record starts with outcome
        // rebooted rather than decided.
        JSONObject u = newRecord(uid, cleanShutdown ? WHY_LOCAL : WHY_UNKNOWN, REBOOTED, null,
                reason, now, last, version);
        try {
            // No decision was made, so decided_at is replaced by happened_at, the time this boot
            // began.
            u.remove("decided_at");
            // The boot began uptime seconds before now: with now at 10:00:00 UTC and an uptime of
            // 300 s, happened_at is 09:55:00.
            u.put("happened_at", iso(now - current.uptimeSecs * 1000L));
            u.put("back_at", iso(now));
            u.put("boot_after", current.toJson());
            u.put("last_ms", now);
        } catch (Exception ignored) {}
        return u;
    }

    /**
     * Rewrites only last_boot. A stamp taken later in a boot has a larger uptime, which
     * rebootedBetween needs (at least SETTLED_SECS) before it trusts a risen boot_count.
     */
    public static synchronized void refreshStamp(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            JSONObject root = load(app);
            root.put("last_boot", currentBoot(app).toJson());
            save(app, root);
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not refresh the boot stamp: " + t);
        }
    }

    /**
     * Convenience form with no not-before time or order reference; the boolean result is
     * discarded.
     */
    public static synchronized void refused(Context ctx, String why, @Nullable String orderRef,
            String reason) {
        refused(ctx, why, orderRef, reason, 0, null);
    }

    /** Records a refused reboot, merging a repeat into the recent matching record; returns whether anything changed. */
    public static synchronized boolean refused(Context ctx, String why, @Nullable String orderRef,
            String reason, long notBeforeMs, @Nullable String classId) {
        try {
            Context app = ctx.getApplicationContext();
            long now = System.currentTimeMillis();
            JSONObject root = load(app);
            JSONArray recs = records(root);
            boolean pending = false;

            int at = findRepeatedRefusal(recs, why, orderRef, reason, now);
            if (at >= 0) {
                JSONObject r = recs.getJSONObject(at);
                // A repeat bumps count and replaces the reason with the latest text, since the
                // dedupe key ignores digits and the numbers may have changed.
                r.put("count", r.optInt("count", 1) + 1);
                r.put("reason", reason);
                pending = noteOrder(r, notBeforeMs, classId);
                touch(r, now);
            } else {
                JSONObject r = newRecord(newUid(), why, REFUSED, orderRef, reason, now,
                        currentBoot(app), BuildConfig.VERSION_NAME);
                r.put("last_ms", now);
                // The result is ignored because a new record is pending in any case.
                noteOrder(r, notBeforeMs, classId);
                recs.put(r);
                AppLogger.i(TAG, "reboot audit: " + why + " reboot refused - " + reason
                        + (notBeforeMs > 0 ? "; it can run from " + iso(notBeforeMs) : ""));
                pending = true;
            }
            root.put("records", trim(recs));
            save(app, root);
            return pending;
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not record the refusal: " + t);
            return false;
        }
    }

    /**
     * Index of the newest refusal with the same cause, order and reason, when it
     * was last touched within DEDUPE_MS; -1 otherwise.
     */
    public static int findRepeatedRefusal(JSONArray recs, String why, @Nullable String orderRef,
            String reason, long now) {
        // Scans newest first and decides on the first record matching outcome, why, order and
        // reason key. If that newest match is outside the window, the result is -1 without looking
        // at older ones.
        String key = reasonKey(reason);
        for (int i = recs.length() - 1; i >= 0; i--) {
            JSONObject r = recs.optJSONObject(i);
            if (r == null || !REFUSED.equals(r.optString("outcome")) || !why.equals(r.optString("why"))
                    || !(orderRef == null ? "" : orderRef).equals(r.optString("order_id", ""))
                    || !key.equals(reasonKey(r.optString("reason", "")))) continue;
            long lastMs = r.optLong("last_ms", 0L);
            long age = now - lastMs;
            // With DEDUPE_MS at 3600000, a match last touched 30 minutes ago (age 1800000) is
            // reused, while one from 61 minutes ago is not. A missing last_ms (0) or a negative
            // age from a clock set back never matches.
            if (lastMs > 0 && age >= 0 && age < DEDUPE_MS) return i;
            return -1;
        }
        return -1;
    }

    /** Stores the not-before time and order reference on a record; returns whether either changed. */
    public static boolean noteOrder(JSONObject r, long notBeforeMs, @Nullable String ref) {
        // not_before is compared as its ISO string, so a change within the same second does not
        // count as a change.
        boolean changed = false;
        try {
            if (notBeforeMs > 0) {
                String at = iso(notBeforeMs);
                if (!at.equals(r.optString("not_before", ""))) {
                    r.put("not_before", at);
                    changed = true;
                }
            }
            // Stored as order_ref, separate from the order_id newRecord writes; a changed
            // reference returns true even when not_before did not change.
            if (ref != null && (!r.has("order_ref") || !ref.equals(r.optString("order_ref")))) {
                r.put("order_ref", ref);
                return true;
            }
        } catch (Exception ignored) {}
        return changed;
    }

    /** Marks a record changed so the next flush sends it again. */
    private static void touch(JSONObject r, long now) {
        // The rev bump is what lets markDelivered tell that a record changed while an upload of an
        // older copy was in flight.
        try {
            r.put("last_at", iso(now));
            r.put("last_ms", now);
            r.put("uploaded", false);
            r.put("rev", r.optInt("rev", 0) + 1);
        } catch (Exception ignored) {}
    }

    /**
     * Settles every record still marked decided by comparing its boot_before with the current
     * stamp: true becomes rebooted, false becomes failed and null becomes unknown. Each one gets
     * boot_after and back_at and is touched for re-upload, and one log line is returned per
     * record.
     */
    public static List<String> resolveDecided(JSONArray recs, Boot current, long now) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < recs.length(); i++) {
            JSONObject r = recs.optJSONObject(i);
            if (r == null || !DECIDED.equals(r.optString("outcome"))) continue;
            Boot before = Boot.fromJson(r.optJSONObject("boot_before"));
            Boolean rebooted = rebootedBetween(before, current);
            try {
                r.put("boot_after", current.toJson());
                r.put("back_at", iso(now));
                if (Boolean.TRUE.equals(rebooted)) {
                    r.put("outcome", REBOOTED);
                    // The current boot began its uptime ago.
                    r.put("happened_at", iso(now - current.uptimeSecs * 1000L));
                    out.add("the " + r.optString("why") + " reboot decided at "
                            + r.optString("decided_at") + " did happen; back at " + iso(now));
                } else if (Boolean.FALSE.equals(rebooted)) {
                    r.put("outcome", FAILED);
                    r.put("reason", appendReason(r.optString("reason", ""),
                            "no reboot followed the decision: this is still the boot it was taken in"));
                    out.add("the " + r.optString("why") + " reboot decided at "
                            + r.optString("decided_at") + " did NOT happen - same boot");
                } else {
                    r.put("outcome", UNKNOWN);
                    r.put("reason", appendReason(r.optString("reason", ""),
                            "no evidence either way on whether the device rebooted"));
                    out.add("the " + r.optString("why") + " reboot decided at "
                            + r.optString("decided_at") + " cannot be confirmed either way");
                }
            } catch (Exception ignored) {}
            // Touched even when a put above threw, so the record is sent again with a new rev.
            touch(r, now);
        }
        return out;
    }

    // ── ordering ────────────────────────────────────────────────────────

    /** Drops the oldest delivered records beyond KEEP_DELIVERED, then the oldest of all beyond HARD_CAP. */
    public static JSONArray trim(JSONArray recs) {
        // Null entries are dropped here. Records are appended at the end, so document order is
        // oldest first.
        ArrayList<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < recs.length(); i++) {
            JSONObject r = recs.optJSONObject(i);
            if (r == null) continue;
            all.add(r);
        }
        int delivered = 0;
        for (JSONObject r : all) {
            if (r.optBoolean("uploaded", false)) delivered++;
        }
        ArrayList<JSONObject> keep = new ArrayList<>();
        // With 70 delivered records, extra is 6 and the first 6 delivered ones in document order
        // are dropped; pending records are never dropped at this step.
        int extra = Math.max(0, delivered - KEEP_DELIVERED);
        for (JSONObject r : all) {
            if (r.optBoolean("uploaded", false) && extra > 0) { extra--; continue; }
            keep.add(r);
        }
        while (keep.size() > HARD_CAP) keep.remove(0); // oldest first, in document order
        JSONArray out = new JSONArray();
        for (JSONObject r : keep) out.put(r);
        return out;
    }

    // ── verdicts and reconciliation ─────────────────────────────────────

    /**
     * Did the device reboot between boot stamps {@code before} and {@code after}?
     * Null when the evidence cannot say.
     */
    @Nullable
    public static Boolean rebootedBetween(@Nullable Boot before, @Nullable Boot after) {
        // A missing stamp on either side cannot be compared, so the answer is null rather than
        // false.
        if (before == null || after == null) return null;
        // Readable UUIDs on both sides settle it outright; the other checks only run when one
        // side's id is missing.
        if (before.id != null && after.id != null) return !before.id.equals(after.id);
        if (after.uptimeSecs < before.uptimeSecs) return true; // uptime went backwards: a new boot
        // boot_count rising from 40 to 41 yields true when the earlier stamp had at least 600 s of
        // uptime and null when it had, say, 300 s.
        if (before.count >= 0 && after.count >= 0 && after.count > before.count) {
            // A stamp taken before the boot settled may predate the count's update.
            return before.uptimeSecs >= SETTLED_SECS ? Boolean.TRUE : null;
        }
        // Without a readable count on both stamps the evidence cannot say.
        if (before.count < 0 || after.count < 0) return null;
        // Reached whenever none of the checks above showed a new boot.
        return false;
    }

    // ── the wire ────────────────────────────────────────────────────────

    /** One upload line: the record without its local bookkeeping fields. */
    public static String wireLine(JSONObject r) {
        try {
            // Copied through a string round trip so removing fields below does not alter the
            // stored record.
            JSONObject o = new JSONObject(r.toString());
            o.remove("uploaded");
            o.remove("rev");
            o.remove("last_ms");
            return LINE_PREFIX + o.toString();
        } catch (Exception e) {
            // An unparseable copy is still sent as an empty object, so the line count stays in
            // step with the uids collected by flush.
            return LINE_PREFIX + "{}";
        }
    }

    /**
     * Uploads every record not yet delivered.  {@code done} runs on the main
     * thread once the attempt is over, whatever its result.
     */
    public static void flush(Context ctx, @Nullable Runnable done) {
        // The callback is always posted to the main thread, including on the early returns below,
        // so callers can rely on it running once per call.
        Context app = ctx.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        Runnable callback = done == null ? () -> {} : done;
        List<String> uids = new ArrayList<>();
        List<Integer> revs = new ArrayList<>();
        StringBuilder lines = new StringBuilder();
        // Collection happens under the class lock, but the network work below runs outside it;
        // sFlushing keeps a second flush from sending the same records meanwhile.
        synchronized (RebootLog.class) {
            if (sFlushing) {
                main.post(callback);
                return;
            }
            JSONArray recs = records(load(app));
            for (int i = 0; i < recs.length(); i++) {
                JSONObject r = recs.optJSONObject(i);
                if (r == null || r.optBoolean("uploaded", false)) continue;
                uids.add(r.optString("uid"));
                // The rev each record had when it was read; markDelivered only marks records still
                // at this rev.
                revs.add(r.optInt("rev", 0));
                if (lines.length() > 0) lines.append('\n');
                lines.append(wireLine(r));
            }
            if (uids.isEmpty()) {
                main.post(callback);
                return;
            }
            sFlushing = true;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String user = prefs.getString("usuari", "");
        String serial = prefs.getString("num_serie", "");
        String baseUrl = prefs.getString("url", "");
        // Without a user, a serial or an http(s) base URL nothing is sent; the flag is released
        // and the records stay pending.
        if (user.isEmpty() || serial.isEmpty() || !baseUrl.startsWith("http")) {
            synchronized (RebootLog.class) {
                sFlushing = false;
            }
            main.post(callback);
            return;
        }
        String encoded;
        try {
            // The newline-joined lines are sent as a single urlencoded form field named lines;
            // UTF-8 is always available, so the catch is only a fallback.
            encoded = URLEncoder.encode(lines.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encoded = lines.toString();
        }
        String body = "lines=" + encoded;
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("usr", user);
        params.put("ref", serial);
        params.put("accio", "logs");
        // The signed URL is built from the same body string that getBody sends, along with the
        // params and the time in seconds.
        String url = HmacHelper.buildSignedUrlV2(baseUrl + "suport/WebServiceTabletV2Android.php", "logs",
                serial, System.currentTimeMillis() / 1000L, params, body,
                HmacHelper.getOrCreateToken(app));
        // Ends the attempt once, whichever listener gets there first.
        boolean[] finished = { false };
        // releaseFlush checks this flag, so finishing twice neither clears sFlushing twice nor
        // runs the callback twice.
        Runnable finish = () -> releaseFlush(finished, callback);
        Request<String> request = new StringRequest(Request.Method.POST, url,
                response -> onUploadResponse(app, uids, revs, finish, response),
                error -> onUploadError(app, finish, error)) {
            @Override
            public byte[] getBody() {
                try {
                    return body.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return body.getBytes();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // 8 s timeout and zero Volley retries; retries after a failure are paced by
        // retryAfterFailure instead.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(app).getRequestQueue().add(request);
    }

    private static void onUploadResponse(Context app, List<String> uids, List<Integer> revs,
            Runnable finish, String response) {
        boolean accepted;
        try {
            // Accepted only when the reply parses as JSON with error equal to 0; a missing error
            // key defaults to 1 and counts as refused.
            accepted = new JSONObject(response).optInt("error", 1) == 0;
        } catch (Exception e) {
            accepted = false;
        }
        if (accepted) {
            markDelivered(app, uids, revs);
            retryReset();
            finish.run();
            return;
        }
        // A refused reply schedules no retry and does not reset the counter; the records stay
        // pending for the next flush.
        AppLogger.w(TAG, "reboot audit upload not accepted: " + response);
        finish.run();
    }

    /**
     * Only the first call acts: it sets the flag, clears sFlushing under the class lock, then runs
     * the callback.
     */
    static void releaseFlush(boolean[] finished, Runnable callback) {
        if (finished[0]) return;
        finished[0] = true;
        synchronized (RebootLog.class) {
            sFlushing = false;
        }
        callback.run();
    }

    /**
     * Flush with no completion callback.
     */
    static void retryFlush(Context app) { flush(app, null); }
    static void doNothing() { }

    static void onUploadError(Context app, Runnable finish, @Nullable VolleyError error) {
        // The retry is scheduled before logging so the log line can report its delay; -1 means the
        // schedule is spent.
        long delay = retryAfterFailure(app);
        AppLogger.w(TAG, "reboot audit upload failed: " + (error == null ? "?" : error.getMessage())
                + (delay > 0 ? " - kept, sent again in " + delay / 1000L + " s"
                        : " - kept, sent again next time"));
        finish.run();
    }

    /** Marks the sent records delivered, unless they changed since they were sent. */
    private static synchronized void markDelivered(Context app, List<String> uids, List<Integer> revs) {
        try {
            JSONObject root = load(app);
            JSONArray recs = records(root);
            int marked = 0;
            for (int i = 0; i < recs.length(); i++) {
                JSONObject r = recs.optJSONObject(i);
                if (r == null) continue;
                int at = uids.indexOf(r.optString("uid"));
                // revs holds Integer, and comparing it with an int unboxes it, so the values are
                // compared, not references.
                if (at >= 0 && revs.get(at) == r.optInt("rev", 0)) {
                    r.put("uploaded", true);
                    marked++;
                }
            }
            root.put("records", trim(recs));
            save(app, root);
            AppLogger.i(TAG, "reboot audit: " + marked + " record(s) delivered to the server");
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not mark the reboot log delivered: " + t);
        }
    }

    /** Schedules the next retry; returns its delay, or -1 when the retries are spent. */
    private static long retryAfterFailure(Context app) {
        synchronized (RebootLog.class) {
            // Failures 1 to 6 wait 5, 10, 20, 40, 80 and 160 s; the seventh returns -1 and
            // schedules nothing until an accepted upload resets the count.
            long delay = retryDelayMs(sRetryAttempt);
            if (delay < 0) return -1L;
            sRetryAttempt++;
            if (sRetryHandler == null) sRetryHandler = new Handler(Looper.getMainLooper());
            // Removing the previous runnable keeps at most one retry queued, however many failures
            // arrive.
            if (sRetry != null) sRetryHandler.removeCallbacks(sRetry);
            sRetry = () -> flush(app, null);
            sRetryHandler.postDelayed(sRetry, delay);
            return delay;
        }
    }

    public static long retryDelayMs(int attempt) {
        // A negative attempt or one past the table gives -1.
        if (attempt >= 0 && attempt < RETRY_MS.length) return RETRY_MS[attempt];
        return -1L;
    }

    /**
     * A synchronized static method holds the class lock, the same one retryAfterFailure takes, so
     * reset and scheduling cannot interleave.
     */
    private static synchronized void retryReset() {
        sRetryAttempt = 0;
        if (sRetry != null && sRetryHandler != null)
            sRetryHandler.removeCallbacks(sRetry);
        sRetry = null;
    }

    // ── persistence ─────────────────────────────────────────────────────

    private static JSONObject load(Context app) {
        File f = new File(app.getFilesDir(), FILE);
        // A missing file is an empty log, and records() then adds the array.
        if (!f.exists()) return new JSONObject();
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            // Reads until the buffer is full or the stream ends; a short read leaves off below the
            // length and only the bytes read are parsed.
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n <= 0) break;
                off += n;
            }
            return new JSONObject(new String(buf, 0, off, "UTF-8"));
        } catch (Throwable t) {
            AppLogger.w(TAG, "reboot log unreadable (" + t + "); keeping it as "
                    + FILE + ".bad and starting a new one");
            // The unreadable file is moved aside and an empty log returned, so the next save
            // starts a new file instead of failing on every call.
            f.renameTo(new File(app.getFilesDir(), FILE + ".bad"));
            return new JSONObject();
        }
    }

    private static JSONArray records(JSONObject root) {
        JSONArray a = root.optJSONArray("records");
        // A missing array is created and attached to root, so additions to the returned array are
        // saved with it.
        if (a == null) {
            a = new JSONArray();
            try { root.put("records", a); } catch (Exception ignored) {}
        }
        return a;
    }

    /** Durable write: the records are the whole point, so they get fsync and an atomic rename. */
    private static void save(Context app, JSONObject root) {
        File dir = app.getFilesDir();
        File tmp = new File(dir, FILE + ".tmp");
        // If writing or syncing fails the method returns before the rename, leaving the previous
        // file in place.
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(root.toString().getBytes("UTF-8"));
            out.flush();
            out.getFD().sync();
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not write the reboot log: " + t);
            return;
        }
        if (!tmp.renameTo(new File(dir, FILE))) {
            AppLogger.w(TAG, "could not replace the reboot log");
        }
    }
}
