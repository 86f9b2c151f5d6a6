package valdalor.rds;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Applies the panel's behaviour settings carried in the poll reply: the
 * volume, the screen rotation, the default fit of images and videos, how
 * often the agent syncs and sends the heartbeat, the kiosk flags, the
 * analytics switches, the start delay, the language and the screen schedule.
 *
 * Contract rules implemented here:
 *  1. A key is applied only when it comes from the panel and with a value
 *     different from the last one applied.
 *  2. The memory is the pref "panel_last_<key>" with the last raw value
 *     applied.
 *  3. A value outside the contract is ignored and logged, never applied.
 *
 * Intervals: the reply carries seconds (sync_seconds, heartbeat_seconds) in
 * the range 30..1800. The agent's own prefs ("sync_playlist", "batec") are
 * stored in minutes, so a panel value is converted to minutes.
 */
final class PanelSettings {

    static final int MIN_INTERVAL_S = 30;
    static final int MAX_INTERVAL_S = 1800;

    private PanelSettings() {}

    /** Panel setting keys. */
    static final String K_VOLUME = "volume_pct";
    static final String K_ORIENTATION = "screen_orientation";
    static final String K_SYNC = "sync_seconds";
    static final String K_HEARTBEAT = "heartbeat_seconds";
    static final String K_IMAGE_FIT = "image_fit";
    static final String K_VIDEO_FIT = "video_fit";
    static final String K_SUBRESOURCES = "kiosk_allow_subresources";
    static final String K_LOCKDOWN = "kiosk_lockdown";
    static final String K_PLAYLOG = "playlog_enabled";
    static final String K_TAPLOG = "taplog_enabled";
    static final String K_START_DELAY = "start_delay_seconds";
    static final String K_PASSCODE_VOLUME = "passcode_show_volume";
    static final String K_IP_GEO = "ip_geolocation";
    static final String PREF_IP_GEO = "ip_geolocation";
    // Key prefix for the rule-2 memory of the last applied raw value.
    static final String LAST_PREFIX = "panel_last_";
    private static final String TAG = "PANEL";

    /** What a settings pass changed (flags for the caller). */
    public static final class Result {
        boolean intervalsChanged;
        boolean kioskReload;
    }

    /**
     * Applies the panel-owned settings of the reply. Each key is independent:
     * a failure applying one must not stop the rest (a panel value must never
     * break the agent). A key never sent leaves the device untouched.
     */
    public static Result apply(Context ctx, JSONObject d) {
        Result r = new Result();
        // A null context or reply yields a Result with both flags false.
        if (ctx == null || d == null) {
            return r;
        }
        Context app = ctx.getApplicationContext();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);

        try {
            applyVolume(app, p, d);
        } catch (Throwable t) {
            fail(K_VOLUME, t);
        }
        try {
            applyOrientation(p, d);
        } catch (Throwable t) {
            fail(K_ORIENTATION, t);
        }
        // Covers both fits; a failure is logged under image_fit even when video_fit raised it.
        try {
            applyFit(p, d);
        } catch (Throwable t) {
            fail(K_IMAGE_FIT, t);
        }

        // Covers sync_seconds and heartbeat_seconds; a failure is logged under sync_seconds.
        try {
            r.intervalsChanged = takeIntervals(p, d);
        } catch (Throwable t) {
            fail(K_SYNC, t);
        }

        try {
            r.kioskReload = applySubresources(p, d);
        } catch (Throwable t) {
            fail(K_SUBRESOURCES, t);
        }

        try {
            applyLockdown(app, p, d);
        } catch (Throwable t) {
            fail(K_LOCKDOWN, t);
        }

        // Covers playlog and taplog; a failure is logged under playlog_enabled.
        try {
            applyAnalytics(app, p, d);
        } catch (Throwable t) {
            fail(K_PLAYLOG, t);
        }
        try {
            takeStartDelay(p, d);
        } catch (Throwable t) {
            fail(K_START_DELAY, t);
        }
        try {
            takeBool(p, d, K_PASSCODE_VOLUME, K_PASSCODE_VOLUME);
        } catch (Throwable t) {
            fail(K_PASSCODE_VOLUME, t);
        }
        try {
            takeBool(p, d, K_IP_GEO, PREF_IP_GEO);
        } catch (Throwable t) {
            fail(K_IP_GEO, t);
        }
        try {
            applyLang(app, p, d);
        } catch (Throwable t) {
            fail(PanelLang.KEY, t);
        }
        // Takes screen_schedule and evaluates in one step, so a broken
        // schedule can never break the other keys above.
        try {
            ScreenSchedule.onReply(app, p, d);
        } catch (Throwable t) {
            fail("screen_schedule", t);
        }
        return r;
    }

    /**
     * Sets the media stream volume when the panel sent a new volume_pct.
     */
    private static void applyVolume(Context ctx, SharedPreferences p, JSONObject d) {
        // An absent or out-of-range volume returns before the AudioManager is looked up.
        if (readVolume(d) == null) {
            return;
        }
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        Integer units = takeVolume(p, d,
                am != null ? am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 15);
        if (units != null && am != null) {
            try {
                // Flags 0: the volume is set without showing the system volume UI.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, units, 0);
            } catch (SecurityException e) {
                AppLogger.w(TAG, "volume not settable now (" + e.getMessage() + ")");
                // Forgotten, so the next reply with the same percentage tries again.
                p.edit().remove(LAST_PREFIX + K_VOLUME).apply();
            }
        }
    }

    /** Re-applies the orientation to the resumed activity when it changed. */
    private static void applyOrientation(SharedPreferences p, JSONObject d) {
        if (takeOrientation(p, d) == null) {
            return;
        }
        // The activity is touched only on the main thread.
        onMain(PanelSettings::reapplyOrientationNow);
    }

    /** Re-creates the player when the video fit changed. */
    private static void applyFit(SharedPreferences p, JSONObject d) {
        // Only bit 2 (video fit) needs the player re-created; an image fit change alone just
        // stores the prefs.
        if ((takeFit(p, d) & 2) == 0) {
            return;
        }
        onMain(PanelSettings::recreatePlayerNow);
    }

    /** Applies a new panel language on the main thread. */
    private static void applyLang(Context ctx, SharedPreferences p, JSONObject d) {
        String lang = PanelLang.take(p, d);
        if (lang != null) {
            onMain(() -> applyLangNow(ctx, lang));
        }
    }

    /**
     * Stores kiosk_allow_subresources.
     *
     * @return whether the value changed (the caller reloads the kiosk page
     *         when it is showing)
     */
    public static boolean applySubresources(SharedPreferences p, JSONObject d) {
        Boolean on = takeBool(p, d, K_SUBRESOURCES, K_SUBRESOURCES);
        // Non-null means the value changed, to true or to false.
        return on != null;
    }

    /**
     * Stores kiosk_lockdown and, when it changed, applies the lockdown from
     * the prefs on its own thread.
     */
    private static void applyLockdown(Context ctx, SharedPreferences p,
                              JSONObject d) {
        Boolean on = takeBool(p, d, K_LOCKDOWN, K_LOCKDOWN);
        if (on == null) {
            return;
        }
        // Kept off the caller's thread.
        new Thread(() -> applyLockdownNow(ctx), "PanelLockdown").start();
    }

    // Static forwarders to private members, used by the task classes.
    static void applyLockdownFromPrefs(Context ctx) { applyLockdownNow(ctx); }
    static void reapplyOrientation() { reapplyOrientationNow(); }
    static void recreatePlayer() { recreatePlayerNow(); }
    static void applyNow(Context ctx, String lang) { applyLangNow(ctx, lang); }

    private static void applyLockdownNow(Context ctx) {
        try {
            KioskLockdown.applyFromPrefs(ctx);
        } catch (Throwable t) {
            AppLogger.w(TAG, "kiosk_lockdown apply failed: " + t);
        }
    }

    /**
     * Applies playlog_enabled and taplog_enabled. Turning either off also
     * removes its stored log.
     */
    private static void applyAnalytics(Context ctx, SharedPreferences p, JSONObject d) {
        Boolean on = takeBool(p, d, K_PLAYLOG, K_PLAYLOG);
        // Only a newly applied false clears the log; true or an unchanged value keeps it.
        if (Boolean.FALSE.equals(on)) {
            PlayLog.clear(ctx);
        }
        on = takeBool(p, d, K_TAPLOG, K_TAPLOG);
        if (Boolean.FALSE.equals(on)) {
            TapLog.clear(ctx);
        }
    }

    /** Re-applies the stored orientation to the resumed activity. */
    private static void reapplyOrientationNow() {
        Activity top = ScreenControl.resumedActivity();
        if (top != null) {
            OrientationHelper.reapply(top);
        }
    }

    /** Re-creates the resumed PlayerActivity so a video fit change takes effect. */
    private static void recreatePlayerNow() {
        Activity top = ScreenControl.resumedActivity();
        // Any other resumed activity is left alone.
        if (top instanceof PlayerActivity) {
            AppLogger.i(TAG, "video fit changed: re-creating the player");
            top.recreate();
        }
    }

    /** Applies the panel language to the app. */
    private static void applyLangNow(Context ctx, String lang) {
        PanelLang.applyNow(ctx, lang);
    }

    /**
     * Rule 3 for a known key: a value outside the documented set is ignored
     * and logged, never applied. Logs once per distinct rejected value so a
     * bad reply repeating every poll does not flood the log.
     */
    private static final Map<String, String> sIgnored = new HashMap<>();

    /** Converts a minutes interval pref to a label in seconds, null when not positive. */
    public static String intervalLabel(String raw) {
        try {
            float s = Float.parseFloat(raw);
            // Example: "0.5" gives "30 s", "2" gives "120 s"; zero, negative or unparsable gives
            // null.
            return s > 0 ? Math.round(s * 60) + " s" : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Whether the egress-IP geolocation fallback may run. Strictly opt-out:
     * ON unless the panel has turned ip_geolocation off.
     */
    public static boolean ipGeolocationAllowed(SharedPreferences p) {
        // Null prefs count as allowed, matching the opt-out default.
        return p == null || p.getBoolean(PREF_IP_GEO, true);
    }

    /**
     * Logs a rejected value once per key until a different value is rejected. Only the last value
     * per key is kept, so two values alternating log every time. A key absent from the reply logs
     * nothing.
     */
    public static void ignored(JSONObject d, String key) {
        try {
            Object raw = PanelValue.raw(d, key);
            if (raw == null) return;
            String v = String.valueOf(raw);
            synchronized (sIgnored) {
                if (v.equals(sIgnored.get(key))) return;
                sIgnored.put(key, v);
            }
            // Values longer than 80 characters are cut to 80 plus "...".
            AppLogger.w(TAG, "ignored " + key + "=" + (v.length() > 80 ? v.substring(0, 80) + "..." : v)
                    + " (outside the contract; keeping the current value)");
        } catch (Throwable ignore) {
            // The settings pass must never break on a log line.
        }
    }

    /**
     * Runs a main-thread step with its failure contained: one bad reaction
     * must not throw out of the whole settings pass and leave the other
     * effects undone.
     */
    public static void onMain(Runnable step) {
        try {
            // On the main thread the step runs inline, before this call returns; otherwise it is
            // posted and runs later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                step.run();
            } else {
                new Handler(Looper.getMainLooper()).post(step);
            }
        } catch (Throwable t) {
            AppLogger.w(TAG, "main-thread step failed: " + t);
        }
    }

    /**
     * A pref value is new when it differs from what this setting last applied.
     */
    public static boolean isNew(SharedPreferences p, String key, String value) {
        // A null value is never new; a key with no memory yet is always new.
        return value != null && !value.equals(p.getString(LAST_PREFIX + key, null));
    }

    public static void remember(SharedPreferences.Editor ed, String key, String value) {
        // Only stages the memory; it lands with the caller's apply, together with the value it
        // records.
        ed.putString(LAST_PREFIX + key, value);
    }

    private static void fail(String setting, Throwable t) {
        AppLogger.w(TAG, setting + " not applied: " + t);
    }

    /** Seconds as a minutes pref value, without trailing zeros. */
    public static String minutesPref(int seconds) {
        // Whole minutes stay integers: 120 s gives "2".
        if (seconds % 60 == 0) {
            return String.valueOf(seconds / 60);
        }
        // Four decimals, half up, then trailing zeros dropped: 90 s gives "1.5", 45 s gives
        // "0.75", 100 s gives "1.6667".
        BigDecimal minutes = new BigDecimal(seconds).divide(new BigDecimal(60), 4, RoundingMode.HALF_UP);
        return (minutes.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : minutes.stripTrailingZeros())
                .toPlainString();
    }

    /** The reply's volume_pct when within 0..100, else null (logged when present). */
    public static Integer readVolume(JSONObject d) {
        Integer volume = PanelValue.integer(d, K_VOLUME);
        // Both ends are inclusive: 0 and 100 are accepted.
        if (volume != null && volume >= 0 && volume <= 100) {
            return volume;
        }
        if (PanelValue.raw(d, K_VOLUME) != null) {
            ignored(d, K_VOLUME);
        }
        return null;
    }

    /**
     * Applies and remembers a rule-1/rule-2 setting when its raw value changed
     * since the last applied one (a key absent from the reply keeps its
     * current value).
     */
    public static Boolean takeBool(SharedPreferences p, JSONObject d, String key, String pref) {
        Boolean value = PanelValue.bool(d, key);
        if (value == null) {
            if (PanelValue.raw(d, key) != null) {
                ignored(d, key);
            }
            return null;
        }
        // Booleans are remembered as "1" or "0".
        String raw = value ? "1" : "0";
        if (!isNew(p, key, raw)) {
            return null;
        }
        SharedPreferences.Editor ed = p.edit().putBoolean(pref, value);
        remember(ed, key, raw);
        ed.apply();
        AppLogger.i(TAG, key + "=" + raw + " from the panel");
        return value;
    }

    /**
     * Stores new image/video fits. Returns bit 1 when the image fit changed,
     * bit 2 when the video fit changed.
     */
    public static int takeFit(SharedPreferences p, JSONObject d) {
        String image = PanelValue.oneOf(d, K_IMAGE_FIT, DisplayDefaults.IMAGE_FITS);
        if (image == null && PanelValue.raw(d, K_IMAGE_FIT) != null) {
            ignored(d, K_IMAGE_FIT);
        }
        int changed;
        if (image != null && isNew(p, K_IMAGE_FIT, image)) {
            SharedPreferences.Editor ed = p.edit().putString(K_IMAGE_FIT, image)
                    .putBoolean("image_fit_screen", "stretch".equals(image));
            remember(ed, K_IMAGE_FIT, image);
            ed.apply();
            AppLogger.i(TAG, "image fit " + image + " from the panel");
            changed = 1;
        } else {
            changed = 0;
        }
        String video = PanelValue.oneOf(d, K_VIDEO_FIT, DisplayDefaults.VIDEO_FITS);
        if (video == null && PanelValue.raw(d, K_VIDEO_FIT) != null) {
            ignored(d, K_VIDEO_FIT);
        }
        if (video != null && isNew(p, K_VIDEO_FIT, video)) {
            SharedPreferences.Editor ed = p.edit().putString(K_VIDEO_FIT, video)
                    .putBoolean("adjust", "stretch".equals(video));
            remember(ed, K_VIDEO_FIT, video);
            ed.apply();
            AppLogger.i(TAG, "video fit " + video + " from the panel");
            // Both fits changing returns 3.
            return changed | 2;
        }
        return changed;
    }

    /** Stores new sync/heartbeat intervals as minutes; true when one changed. */
    public static boolean takeIntervals(SharedPreferences p, JSONObject d) {
        String[][] pairs = {{K_SYNC, "sync_playlist"}, {K_HEARTBEAT, "batec"}};
        boolean changed = false;
        for (String[] pair : pairs) {
            Integer seconds = PanelValue.clamped(d, pair[0], MIN_INTERVAL_S, MAX_INTERVAL_S);
            if (seconds == null) {
                if (PanelValue.raw(d, pair[0]) != null) {
                    ignored(d, pair[0]);
                }
            } else {
                // The memory keeps the seconds as sent while the pref gets minutes: a panel value
                // of 90 stores "1.5" in the pref and "90" as memory.
                String raw = String.valueOf(seconds);
                if (isNew(p, pair[0], raw)) {
                    SharedPreferences.Editor ed = p.edit().putString(pair[1], minutesPref(seconds));
                    remember(ed, pair[0], raw);
                    ed.apply();
                    AppLogger.i(TAG, pair[0] + " " + seconds + " s from the panel");
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** Stores a new screen orientation; returns it, else null. */
    public static String takeOrientation(SharedPreferences p, JSONObject d) {
        String orientation = PanelValue.oneOf(d, K_ORIENTATION, OrientationHelper.VALUES);
        if (orientation == null) {
            if (PanelValue.raw(d, K_ORIENTATION) != null) {
                ignored(d, K_ORIENTATION);
            }
            return null;
        }
        if (!isNew(p, K_ORIENTATION, orientation)) {
            return null;
        }
        SharedPreferences.Editor ed = p.edit().putString(K_ORIENTATION, orientation);
        remember(ed, K_ORIENTATION, orientation);
        ed.apply();
        AppLogger.i(TAG, "orientation " + orientation + " from the panel");
        return orientation;
    }

    /** Stores a new start delay (0..3600 s) for the next boot; returns it, else null. */
    public static Integer takeStartDelay(SharedPreferences p, JSONObject d) {
        Integer delay = PanelValue.integer(d, K_START_DELAY);
        // 0 and 3600 are both accepted.
        if (delay != null && delay >= 0 && delay <= 3600) {
            String raw = String.valueOf(delay);
            if (!isNew(p, K_START_DELAY, raw)) {
                return null;
            }
            // Stored in "inicio" as a string of seconds.
            SharedPreferences.Editor ed = p.edit().putString("inicio", raw);
            remember(ed, K_START_DELAY, raw);
            ed.apply();
            AppLogger.i(TAG, "start delay " + delay + " s from the panel (next boot)");
            return delay;
        }
        if (PanelValue.raw(d, K_START_DELAY) != null) {
            ignored(d, K_START_DELAY);
        }
        return null;
    }

    /** Stores a new volume in stream units; returns the units, else null. */
    public static Integer takeVolume(SharedPreferences p, JSONObject d, int maxUnits) {
        Integer volume = readVolume(d);
        if (volume == null) {
            return null;
        }
        String raw = String.valueOf(volume);
        // The memory compares percentages, not units, so the same percentage is not re-sent even
        // when the stream was changed since.
        if (!isNew(p, K_VOLUME, raw)) {
            return null;
        }
        int units = toStreamUnits(volume, maxUnits);
        // The "volume" pref holds stream units, not the percentage.
        SharedPreferences.Editor ed = p.edit().putInt("volume", units);
        remember(ed, K_VOLUME, raw);
        ed.apply();
        AppLogger.i(TAG, "volume " + volume + "% from the panel (" + units + "/" + Math.max(1, maxUnits) + ")");
        return units;
    }

    /** A percentage as stream volume units within 0..max. */
    public static int toStreamUnits(int pct, int maxUnits) {
        // A max of zero or less counts as 1, so any percentage of 50 or more gives one unit.
        int max = Math.max(1, maxUnits);
        // Rounded to nearest: 50% of 15 gives 7.5 -> 8, 33% of 15 gives 4.95 -> 5.
        return PanelValue.clamp(Math.round(pct * max / 100.0F), 0, max);
    }
}
