/*
 * Controls Android lock task (screen pinning) for the kiosk's full lockdown mode. When the app is
 * device owner, it puts its own package on the DevicePolicyManager lock-task whitelist and pins
 * the calling activity. startIfEnabled checks three things in order: the preference, device-owner
 * status, and whether a lock task is already running. Only then does it call configure and
 * startLockTask. release empties the whitelist, and stop unpins the activity. Every failure is
 * logged rather than thrown.
 */
package valdalor.rds;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public final class LockTaskHelper {

    private static final String TAG = "LOCKTASK";
    public static final String PREF_FULL = "kiosk_full_lockdown";

    /**
     * Stops the not-device-owner warning from being logged again on every startIfEnabled call
     * while the preference stays on.
     */
    private static volatile boolean sWarnedNotDeviceOwner = false;

    private LockTaskHelper() {}

    public static ComponentName admin(Context ctx) {
        return new ComponentName(ctx.getApplicationContext(), RdsDeviceAdminReceiver.class);
    }

    /**
     * Does nothing unless the app is device owner. It whitelists only this package. On API 28+,
     * LOCK_TASK_FEATURE_NONE turns off all optional system UI while pinned. The status bar is
     * explicitly left enabled.
     */
    public static void configure(Context ctx) {
        if (!isDeviceOwner(ctx)) return;
        try {
            DevicePolicyManager dpm = dpm(ctx);
            ComponentName admin = admin(ctx);
            dpm.setLockTaskPackages(admin, new String[]{ctx.getPackageName()});
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dpm.setStatusBarDisabled(admin, false);
            }
            AppLogger.i(TAG, "LockTask configured (device owner, bars hidden via immersive)");
        } catch (Throwable t) {
            AppLogger.w(TAG, "configure failed: " + t);
        }
    }

    /**
     * Picks a description string by priority: device owner and locked, then device owner, then
     * root-based lockdown support, then none.
     */
    public static String describe(Context ctx) {
        if (isDeviceOwner(ctx)) {
            return ctx.getString(isLocked(ctx)
                    ? R.string.kiosk_lockdown_method_locked
                    : R.string.kiosk_lockdown_method_owner);
        }
        if (KioskLockdown.isSupported()) return ctx.getString(R.string.kiosk_lockdown_method_root);
        return ctx.getString(R.string.kiosk_lockdown_method_none);
    }

    private static DevicePolicyManager dpm(Context ctx) {
        return (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean isDeviceOwner(Context ctx) {
        try {
            DevicePolicyManager dpm = dpm(ctx);
            return dpm != null && dpm.isDeviceOwnerApp(ctx.getPackageName());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * On API 23+, any state other than NONE counts as locked, which covers both locked and pinned
     * modes. Any exception reads as not locked.
     */
    public static boolean isLocked(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return am.isInLockTaskMode();
            }
            return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Passing an empty array clears the whitelist. The activity is not unpinned here; stop does
     * that.
     */
    public static void release(Context ctx) {
        if (!isDeviceOwner(ctx)) return;
        try {
            DevicePolicyManager dpm = dpm(ctx);
            dpm.setLockTaskPackages(admin(ctx), new String[0]);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dpm.setStatusBarDisabled(admin(ctx), false);
            }
            AppLogger.i(TAG, "LockTask released (whitelist cleared, status bar restored)");
        } catch (Throwable t) {
            AppLogger.w(TAG, "release failed: " + t);
        }
    }

    public static void startIfEnabled(Activity activity) {
        if (activity == null) return;
        Context ctx = activity.getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean enabled = sp.getBoolean(PREF_FULL, false);
        if (!enabled) {
            AppLogger.i(TAG, "not starting: full lockdown is off for this device");
            return;
        }
        if (!isDeviceOwner(activity)) {
            if (!sWarnedNotDeviceOwner) {
                sWarnedNotDeviceOwner = true;
                AppLogger.w(TAG, "full lockdown is on but this app is not device owner - nothing will pin the screen. "
                        + "Provision with: dpm set-device-owner "
                        + activity.getPackageName() + "/valdalor.rds.RdsDeviceAdminReceiver");
            }
            return;
        }
        // Returns early so a running lock task is not started a second time.
        if (isLocked(activity)) {
            AppLogger.i(TAG, "already pinned, nothing to do");
            return;
        }
        try {
            // The whitelist must be set before startLockTask. Otherwise the platform does not
            // enter the device-owner lock task mode.
            configure(activity);
            activity.startLockTask();
            AppLogger.i(TAG, "LockTask started for " + activity.getClass().getSimpleName());
        } catch (Throwable t) {
            AppLogger.w(TAG, "startLockTask failed: " + t);
        }
    }

    public static void stop(Activity activity) {
        if (activity == null) return;
        // Calls stopLockTask only while some lock task mode is active.
        if (!isLocked(activity)) return;
        try {
            activity.stopLockTask();
            AppLogger.i(TAG, "LockTask stopped (" + activity.getClass().getSimpleName() + ")");
        } catch (Throwable t) {
            AppLogger.w(TAG, "stopLockTask failed: " + t);
        }
    }
}
