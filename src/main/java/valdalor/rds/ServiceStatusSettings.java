package valdalor.rds;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;

/**
 * Two rows in admin Settings, each shown only while its permission is missing: notifications
 * (the service's notification and its Stop action) and "display over other apps" (the player
 * coming back after a boot on Android 10+).
 */
final class ServiceStatusSettings {
    private static final String TAG = "PERMISSIONS";

    /** The rows added by {@link #add}. */
    static final class Views {
        final MaterialButton notifications;
        final MaterialButton overlay;

        Views(MaterialButton notifications, MaterialButton overlay) {
            this.notifications = notifications;
            this.overlay = overlay;
        }
    }

    private ServiceStatusSettings() {}

    /** Inserts the two rows right after {@code anchor}; null when it has no ViewGroup parent. */
    public static Views add(Activity a, View anchor) {
        if (anchor == null || !(anchor.getParent() instanceof ViewGroup)) return null;
        try {
            ViewGroup parent = (ViewGroup) anchor.getParent();
            int at = parent.indexOfChild(anchor) + 1;
            MaterialButton notif = row(a, R.string.notif_allow_hint);
            notif.setOnClickListener(v -> onAllowClick(a, v));
            MaterialButton overlay = row(a, R.string.autostart_allow_hint);
            overlay.setOnClickListener(v -> onOverlayClick(a, v));
            parent.addView(notif, at, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            parent.addView(overlay, at + 1, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Views views = new Views(notif, overlay);
            refresh(a, views);
            return views;
        } catch (Throwable t) {
            AppLogger.w(TAG, "service status rows failed: " + t.getMessage());
            return null;
        }
    }

    private static MaterialButton row(Activity a, int text) {
        MaterialButton b = new MaterialButton(a);
        b.setAllCaps(false);
        b.setText(text);
        b.setVisibility(View.GONE);
        return b;
    }

    public static void refresh(Activity a, Views views) {
        if (views == null) return;
        views.notifications.setVisibility(
                PermissionHelper.notificationPermissionMissing(a) ? View.VISIBLE : View.GONE);
        boolean canAutostart = TvSupport.isTv(a)
                ? OnboardingPrompts.tvCanAutostart(a) : MyReceiver.canStartFromBackground(a);
        views.overlay.setVisibility(canAutostart ? View.GONE : View.VISIBLE);
    }

    /** Asks for the permission; where no request can be made, opens the app's notification settings. */
    public static void onAllowClick(Activity a, View v) {
        if (PermissionHelper.requestNotifications(a)) return;
        Intent i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", a.getPackageName(), null));
        try {
            a.startActivity(i);
        } catch (Throwable t) {
            AppLogger.w(TAG, "no notification settings screen: " + t.getMessage());
        }
    }

    /** Opens this app's "display over other apps" switch, or the general list where there is none. */
    public static void onOverlayClick(Activity a, View v) {
        if (!OnboardingPrompts.openOverlaySettings(a)) {
            AppLogger.w(TAG, "no \"display over other apps\" screen on this device");
        }
    }
}
