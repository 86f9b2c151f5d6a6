package valdalor.rds;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The panel's screen schedule (form in {@link ScreenScheduleRules}): inside
 * an off window the dark screen (ScheduledOffActivity) is put in front, and
 * taken away after. A touch dismisses it; it comes back once nobody has
 * touched the screen for a while. An exact alarm wakes the evaluation at each
 * window edge, and a screen-on event wakes it too.
 */
final class ScreenSchedule {

    private static final String TAG = "SCHEDULE";
    static final String KEY = "screen_schedule";
    /** Pref with the last schedule applied, as sent. */
    static final String PREF = "screen_schedule";
    private static final int ALARM_REQ = 49860;
    /** Idle time inside an off window before the dark screen comes (back). */
    static final long IDLE_BEFORE_DARK_MS = 2 * 60_000L;

    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static final Runnable sRecheck = ScreenSchedule::recheckWhenIdle;
    private static volatile Context sApp;
    private static boolean sWatchdogRegistered;
    private static long sArmedForMs = -1L;

    private ScreenSchedule() {}

    /** Takes screen_schedule from a reply (rule 1/2 of PanelSettings) and evaluates. */
    public static void onReply(Context ctx, SharedPreferences p, JSONObject d) {
        Object raw = PanelValue.raw(d, KEY);
        if (raw == null) return;
        if (ScreenScheduleRules.parse(raw) == null) {
            PanelSettings.ignored(d, KEY);
            return;
        }
        String text = raw.toString();
        if (!PanelSettings.isNew(p, KEY, text)) return;
        SharedPreferences.Editor ed = p.edit().putString(PREF, text);
        PanelSettings.remember(ed, KEY, text);
        ed.apply();
        AppLogger.i(TAG, "screen schedule from the panel: " + text);
        evaluateAsync(ctx, "new schedule");
    }

    /** Listens for the screen coming on and evaluates once. */
    public static void onProcessStart(Context ctx) {
        Context app = ctx.getApplicationContext();
        sApp = app;
        synchronized (ScreenSchedule.class) {
            if (!sWatchdogRegistered) {
                IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
                ContextCompat.registerReceiver(app, new ScreenWatchdogReceiver(), f,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
                sWatchdogRegistered = true;
            }
        }
        evaluateAsync(app, "process start");
    }

    /** Evaluates on the main thread. */
    public static void evaluateAsync(Context ctx, String reason) {
        Context app = ctx.getApplicationContext();
        sMain.post(() -> evaluateInline(app, reason));
    }

    /** Runs when the idle wait inside an off window is over. */
    public static void recheckWhenIdle() {
        Context app = sApp;
        if (app != null) evaluateInline(app, "idle");
    }

    /**
     * Shows or takes away the dark screen for now, and books the alarm for
     * the next edge. Any thread.
     */
    public static synchronized void evaluateInline(Context ctx, String reason) {
        Context app = ctx.getApplicationContext();
        sApp = app;
        sMain.removeCallbacks(sRecheck);
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString(PREF, "");
        List<ScreenScheduleRules.Window> windows = null;
        try {
            if (!stored.isEmpty()) windows = ScreenScheduleRules.parse(new JSONArray(stored));
        } catch (Throwable t) {
            AppLogger.w(TAG, "stored screen schedule unreadable: " + t);
        }
        long now = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        boolean off = windows != null && ScreenScheduleRules.isOff(now, windows, tz);
        arm(app, windows == null ? -1L : ScreenScheduleRules.nextEdge(now, windows, tz));
        if (!off) {
            if (ScheduledOffActivity.isShowing()) {
                AppLogger.i(TAG, "off window over (" + reason + "): dark screen taken away");
            }
            ScheduledOffActivity.dismiss();
            return;
        }
        if (ScheduledOffActivity.isShowing()) return;
        long idle = IdleMonitor.idleForMs();
        if (idle < IDLE_BEFORE_DARK_MS) {
            // Someone is using the screen: wait until they leave it.
            sMain.postDelayed(sRecheck, IDLE_BEFORE_DARK_MS - idle);
            return;
        }
        AppLogger.i(TAG, "off window (" + reason + "): dark screen shown");
        ScheduledOffActivity.show(app);
    }

    // Books the exact alarm for the next edge, or cancels it when there is none.
    private static void arm(Context app, long when) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getBroadcast(app, ALARM_REQ,
                new Intent(app, ScreenScheduleReceiver.class), flags);
        if (when <= 0) {
            am.cancel(pi);
            sArmedForMs = -1L;
            return;
        }
        try {
            AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, when, pi);
        } catch (SecurityException se) {
            AppLogger.w(TAG, "exact alarm denied — using inexact set()");
            am.set(AlarmManager.RTC_WAKEUP, when, pi);
        }
        if (when != sArmedForMs) AppLogger.i(TAG, "next screen schedule edge at " + new Date(when));
        sArmedForMs = when;
    }
}
