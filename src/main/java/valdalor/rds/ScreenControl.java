package valdalor.rds;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Keeps the display on in every activity of the app, and lets the panel
 * switch it off and on: the playlist and heartbeat replies carry
 * {@code "screen_power": "off"} or {@code "on"} (absent: left as it is).
 *
 * Off: the windows drop FLAG_KEEP_SCREEN_ON and go to zero brightness, so the
 * panel is dark at once and the system sleeps at its own timeout. On: the
 * windows keep the screen on again and the display is woken.
 */
final class ScreenControl {

    private static final String TAG = "SCREEN";
    /** Reply key and the pref keeping the last state the panel set. */
    static final String KEY = "screen_power";

    private static volatile boolean sPanelOff = false;
    private static volatile WeakReference<Activity> sResumed = new WeakReference<>(null);

    private ScreenControl() {}

    /** Every resume: remember the activity and give its window the current state. */
    public static void onActivityResumed(Activity activity) {
        sResumed = new WeakReference<>(activity);
        applyWindowState(activity);
    }

    /** The last resumed activity while it is alive, else null. */
    public static Activity resumedActivity() {
        Activity a = sResumed.get();
        return a == null || a.isFinishing() || a.isDestroyed() ? null : a;
    }

    /** Restores the state the panel last set and wakes the display when it should be on. */
    public static void onProcessStart(Context ctx) {
        Context app = ctx.getApplicationContext();
        sPanelOff = "off".equals(PreferenceManager.getDefaultSharedPreferences(app).getString(KEY, "on"));
        if (sPanelOff) {
            AppLogger.i(TAG, "screen stays off: the panel switched it off");
            return;
        }
        new Thread(() -> wakeOnProcessStart(app), "ScreenWake").start();
    }

    /** A process started with the display off (a crash restart, a boot) lights it again. */
    public static void wakeOnProcessStart(Context ctx) {
        wake(ctx, "process start");
    }

    /** Applies a screen_power the panel set, when it differs from the last one. */
    public static void handleServerResponse(Context ctx, JSONObject response) {
        String v = PanelValue.oneOf(response, KEY, "on", "off");
        if (v == null) {
            if (PanelValue.raw(response, KEY) != null) PanelSettings.ignored(response, KEY);
            return;
        }
        Context app = ctx.getApplicationContext();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        if (v.equals(p.getString(KEY, "on"))) return;
        p.edit().putString(KEY, v).apply();
        sPanelOff = "off".equals(v);
        AppLogger.i(TAG, "screen " + v + " from the panel");
        // The window state goes first, so the screen stays on once the wake lock is let go.
        new Thread(() -> {
            Activity top = resumedActivity();
            if (top != null) {
                CountDownLatch done = new CountDownLatch(1);
                top.runOnUiThread(() -> applyWindowStateThenCount(top, done));
                try {
                    done.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
            if (!sPanelOff) wake(app, "panel");
        }, "ScreenPanel").start();
    }

    public static void applyWindowStateThenCount(Activity activity, CountDownLatch done) {
        try {
            applyWindowState(activity);
        } finally {
            done.countDown();
        }
    }

    /**
     * Keep-screen-on and brightness for one window: dark when the panel
     * switched the screen off and on the scheduled dark screen, else the
     * system's own brightness.
     */
    static void applyWindowState(Activity activity) {
        try {
            Window w = activity.getWindow();
            if (w == null) return;
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.screenBrightness = sPanelOff || activity instanceof ScheduledOffActivity
                    ? ScheduledOffActivity.BRIGHTNESS
                    : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            w.setAttributes(lp);
            if (sPanelOff) w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable t) {
            AppLogger.w(TAG, "window state not applied: " + t);
        }
    }

    // Switches the display on when it is off; the resumed window keeps it on afterwards.
    @SuppressWarnings("deprecation")
    private static void wake(Context ctx, String reason) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null || pm.isInteractive()) return;
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "rds:screen");
            wl.acquire(3000L);
            AppLogger.i(TAG, "display woken (" + reason + ")");
        } catch (Throwable t) {
            AppLogger.w(TAG, "display not woken (" + reason + "): " + t);
        }
    }
}
