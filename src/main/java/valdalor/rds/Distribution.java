package valdalor.rds;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * What differs between builds, for the "direct" build (BuildConfig.FLAVOR): the app installed
 * outside a store updates itself ({@link OtaUpdater}, root or the system installer), may keep its
 * media in any folder and reads USB sticks through java.io.File.
 */
final class Distribution {

    private Distribution() {}

    /** The update held for the install permission goes up with the heartbeat. */
    public static void addHeartbeatParams(Context ctx, Map<String, String> params) {
        OtaUpdater.addBlockedParams(ctx, params);
    }

    /** The heartbeat reply may advertise an update. */
    public static void onHeartbeatResponse(Context ctx, JSONObject response) {
        OtaUpdater.handleHeartbeatResponse(ctx, response);
    }

    public static void addSettingsEntry(Activity host, View anchorBottom) {
        OtaUpdater.addSettingsEntry(host, anchorBottom);
    }

    public static void refreshSettingsEntry(Activity activity) {
        OtaUpdater.refreshSettingsEntry(activity);
    }

    /** This build may use the configured folder as it is; AutoStartUp falls back when it cannot be made. */
    public static String mediaFolder(Context ctx, String folder) {
        return folder;
    }

    /**
     * /proc/mounts names a stick by its vold mount point, /mnt/media_rw/ID, which only the
     * system may read; apps see the same volume as /storage/ID. Any other path is returned as it
     * is.
     */
    public static String appVisibleMount(String mount) {
        String raw = "/mnt/media_rw/";
        if (mount != null && mount.startsWith(raw) && mount.length() > raw.length()) {
            return "/storage/" + mount.substring(raw.length());
        }
        return mount;
    }

    /** Sticks are read through java.io.File on this build: no reader of its own. */
    public static UsbStickReader usbStickReader(Context ctx, File root) {
        return null;
    }

    /**
     * After an update the boot receiver brings the app back itself, so the relaunch alarm set
     * before a silent install is dropped (it would also ignore an operator's exit), and so are
     * the downloaded APKs.
     */
    public static void onPackageReplaced(Context ctx) {
        OtaUpdater.cancelRelaunch(ctx);
        File[] apks = ctx.getCacheDir().listFiles((dir, name) -> name.startsWith("ota-") && name.endsWith(".apk"));
        if (apks != null) for (File apk : apks) apk.delete();
    }

    /**
     * The server's older update order (actualitzar=1): the downloaded promo-release.apk is
     * installed through su, off the calling (main) thread. Without root only the OTA path
     * (update_available) can update this device.
     */
    public static void launchLegacyUpdater(final String tag, final String apkPath) {
        new Thread(() -> {
            if (!RootHelper.isRooted()) {
                AppLogger.w(tag, "legacy update needs root; not installing " + apkPath);
                return;
            }
            boolean ok = RootApkInstaller.installApkSilently(new File(apkPath));
            AppLogger.i(tag, "legacy update " + (ok ? "installed" : "failed") + ": " + apkPath);
        }, "LegacyUpdater").start();
    }
}
