/*
 * Reacts to device-admin callbacks from the system by writing enable, disable and lock-task entry
 * and exit events to the app log, and by supplying a localized warning for disable requests; none
 * of the callbacks changes any app state.
 */
package valdalor.rds;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Device-admin receiver: shows a warning before the admin is disabled and logs admin and
 * lock-task changes.
 */
public class RdsDeviceAdminReceiver extends DeviceAdminReceiver {

    private static final String TAG = "DEVICEADMIN";

    @Override
    public void onEnabled(Context context, Intent intent) {
        AppLogger.i(TAG, "Device admin enabled");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        AppLogger.w(TAG, "Device admin disabled — LockTask lockdown is no longer available");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this string in its disable confirmation; returning it only warns the
        // user and does not prevent the admin from being disabled.
        return context.getString(R.string.device_admin_disable_warning);
    }

    @Override
    public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
        AppLogger.i(TAG, "LockTask entered for " + pkg);
    }

    @Override
    public void onLockTaskModeExiting(Context context, Intent intent) {
        AppLogger.i(TAG, "LockTask exited");
    }
}
