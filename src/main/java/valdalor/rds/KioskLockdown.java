package valdalor.rds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Toggles a system-level "kiosk mode". Two modes:
 *
 * <h3>Partial lockdown</h3>
 * <pre>
 *   settings put global policy_control immersive.full=*
 * </pre>
 * Requires root; applied or reverted from the {@link #PREF} preference.
 *
 * <h3>Full lockdown</h3>
 * When the app is Device Owner, {@link LockTaskHelper#configure} is used.
 * Otherwise, on a rooted device, {@code com.android.systemui} is disabled
 * and its process killed. If SystemUI is still alive afterwards a warning
 * is logged, since the package-disabled flag was ignored.
 */
public final class KioskLockdown {

    private static final String TAG = "KioskLockdown";

    /** Switch for the partial-lockdown global policy. */
    public static final String PREF = "kiosk_lockdown";
    /** Switch for the full lockdown. */
    public static final String PREF_FULL = "kiosk_full_lockdown";

    private KioskLockdown() {}

    /** Apply current prefs on cold start. */
    public static void applyFromPrefs(Context ctx) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        boolean partial = p.getBoolean(PREF, false);
        // The partial policy is written in both directions on every cold start, so a false pref
        // reverts a policy left by an earlier run.
        if (partial) enable(); else disable();

        if (p.getBoolean(PREF_FULL, false)) {
            // The return value is not checked here, so the overlay below is started even when
            // enableFullKiosk returns false; on the root path it has already been started once.
            enableFullKiosk(ctx);
            // Make sure the return overlay is running while the full lockdown is on.
            startReturnOverlay(ctx);
        }
    }

    /* ─── partial lockdown (global policy) ─────────────────────────── */

    private static void enable() {
        if (!RootHelper.isRooted()) {
            /* no-op without root */
            AppLogger.w(TAG, "lockdown requested but device not rooted");
            return;
        }
        // The "*" applies full immersive mode to every package, not just this app.
        boolean ok = RootHelper.runShell("settings", "put", "global", "policy_control",
                "immersive.full=*");
        AppLogger.i(TAG, "enable -> " + ok);
    }

    private static void disable() {
        if (!RootHelper.isRooted()) return;
        boolean ok = RootHelper.runShell("settings", "put", "global", "policy_control", "null*");
        AppLogger.i(TAG, "disable -> " + ok);
    }

    public static boolean isSupported() {
        return RootHelper.isRooted();
    }

    /* ─── full lockdown ───────────────────────────────────────────── */

    /**
     * Engage hard kiosk mode. Two paths:
     * <ol>
     *   <li><b>Device Owner</b>: call {@link LockTaskHelper#configure}.</li>
     *   <li><b>Root-only fallback</b>: disable {@code com.android.systemui},
     *       kill its process and check whether it came back.</li>
     * </ol>
     *
     * @return {@code true} if the kiosk lockdown was engaged.
     */
    public static boolean enableFullKiosk(Context ctx) {
        if (LockTaskHelper.isDeviceOwner(ctx)) {
            LockTaskHelper.configure(ctx);
            // The pref is set only after configure, and persisting it makes applyFromPrefs
            // re-engage the lockdown on the next cold start.
            PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).edit()
                    .putBoolean(PREF_FULL, true).apply();
            AppLogger.i(TAG, "full kiosk enabled via LockTask (device owner)");
            return true;
        }

        if (!RootHelper.isRooted()) {
            AppLogger.w(TAG, "full kiosk requested but device is neither device owner nor rooted");
            return false;
        }

        /* pm disable-user for user 0, then a regular pm disable; only the
         * latter's result decides. */
        RootHelper.runShell("pm", "disable-user", "--user", "0", "com.android.systemui");
        boolean ok = RootHelper.runShell("pm", "disable", "com.android.systemui");
        AppLogger.i(TAG, "enableFullKiosk pm disable -> " + ok);
        // A failed pm disable returns before any kill, leaving PREF_FULL unchanged.
        if (!ok) return false;

        /* Kill the running SystemUI process, trying several commands in turn. */
        boolean killed =
                RootHelper.runShell("sh", "-c", "kill -9 $(pidof com.android.systemui)")
                        || RootHelper.runShell("sh", "-c",
                        "kill -9 $(busybox pidof com.android.systemui)")
                        || RootHelper.runShell("am", "force-stop", "com.android.systemui");
        AppLogger.i(TAG, "enableFullKiosk pid kill -> " + killed);

        /* Give the OS time to respawn it (or not) before checking. */
        try { Thread.sleep(2500); } catch (InterruptedException ignored) {}
        // This runs after a 2.5 s blocking sleep on the calling thread; an interrupt cuts the wait
        // short and is swallowed.
        if (systemUiAlive()) {
            AppLogger.w(TAG,
                    "SystemUI respawned after disable+kill — this Android version "
                    + "ignores the package-disabled flag. Full lockdown is NOT effective; "
                    + "provision the device as Device Owner to use LockTask instead.");
        }
        // This is reached even when SystemUI respawned, so true means the commands ran, not that
        // SystemUI is gone.
        PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).edit()
                .putBoolean(PREF_FULL, true).apply();
        startReturnOverlay(ctx);
        return true;
    }

    /**
     * Reverse {@link #enableFullKiosk}. Releases LockTask if Device Owner
     * is active, otherwise re-enables {@code com.android.systemui} via root.
     */
    public static boolean disableFullKiosk(Context ctx) {
        if (LockTaskHelper.isDeviceOwner(ctx)) {
            LockTaskHelper.release(ctx);
            PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).edit()
                    .putBoolean(PREF_FULL, false).apply();
            stopReturnOverlay(ctx);
            AppLogger.i(TAG, "full kiosk disabled (LockTask released)");
            return true;
        }
        if (!RootHelper.isRooted()) return false;
        boolean ok = RootHelper.runShell("pm", "enable", "com.android.systemui");
        AppLogger.i(TAG, "disableFullKiosk -> " + ok);
        // On a failed pm enable the pref and overlay stay on, so isFullKioskActive keeps reporting
        // true.
        if (ok) {
            PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).edit()
                    .putBoolean(PREF_FULL, false).apply();
            stopReturnOverlay(ctx);
        }
        return ok;
    }

    /**
     * This reflects the stored flag only, not whether SystemUI is actually stopped.
     */
    public static boolean isFullKioskActive(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                .getBoolean(PREF_FULL, false);
    }

    /** True if {@code com.android.systemui} is currently running. */
    private static boolean systemUiAlive() {
        /* pidof first, then a ps/grep fallback. */
        if (RootHelper.runShell("sh", "-c", "pidof com.android.systemui >/dev/null 2>&1")) return true;
        // The [c] bracket keeps grep from matching its own command line in the ps output.
        return RootHelper.runShell("sh", "-c",
                "ps | grep -q '[c]om\\.android\\.systemui'");
    }

    /* ─── return-button overlay (lifecycle helpers) ─────────────── */

    private static void startReturnOverlay(Context ctx) {
        Context app = ctx.getApplicationContext();
        /* Self-grant SYSTEM_ALERT_WINDOW via root if it isn't already on. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(app)) {
            if (RootHelper.isRooted()) {
                // The shell result is ignored; the service is started whether or not the grant
                // took effect.
                RootHelper.runShell("appops", "set",
                        app.getPackageName(), "SYSTEM_ALERT_WINDOW", "allow");
                AppLogger.i(TAG, "self-granted SYSTEM_ALERT_WINDOW via root");
            } else {
                AppLogger.w(TAG, "overlay perm missing and not rooted — skipping");
                // Without the permission and without root the service is never started.
                return;
            }
        }
        try {
            Intent i = new Intent(app, KioskReturnOverlayService.class);
            app.startService(i);
        } catch (Throwable t) {
            AppLogger.w(TAG, "return overlay start failed: " + t);
        }
    }

    private static void stopReturnOverlay(Context ctx) {
        Context app = ctx.getApplicationContext();
        try {
            app.stopService(new Intent(app, KioskReturnOverlayService.class));
        } catch (Throwable t) {
            AppLogger.w(TAG, "return overlay stop failed: " + t);
        }
    }
}
