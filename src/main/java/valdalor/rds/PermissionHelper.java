package valdalor.rds;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Declares the runtime permissions the player needs and requests them.
 * <p>
 * Four sets:
 * <ul>
 *   <li><b>onboarding</b> — location, and storage up to API 28.</li>
 *   <li><b>first-run</b> — onboarding plus notifications.</li>
 *   <li><b>media</b> — only used when the kiosk mode is "offline".</li>
 *   <li><b>notifications</b> — only when the device needs it at runtime.</li>
 * </ul>
 */
public final class PermissionHelper {

    private static final String TAG = "PERMISSIONS";

    /**
     * First-run and onboarding share one request code, so their results come back under the same
     * code.
     */
    public static final int REQUEST_ONBOARDING = 4242;
    public static final int REQUEST_MEDIA = 4243;
    public static final int REQUEST_NOTIFICATIONS = 4244;

    /** Set when this install has no screen for granting all-files access. */
    static final String PREF_NO_ALL_FILES_SCREEN = "all_files_access_screen_missing";

    private PermissionHelper() {}

    /** onboarding ∪ notifications. */
    public static List<String> firstRunSet(int sdk, boolean isTv) {
        // Onboarding permissions come first, then notifications, sent as one request.
        List<String> out = new ArrayList<>(onboardingSet(sdk));
        out.addAll(notificationSet(sdk, isTv));
        return out;
    }

    /** Location, and storage up to API 28. */
    public static List<String> onboardingSet(int sdk) {
        List<String> out = new ArrayList<>();
        // Below API 23 the set is empty.
        if (sdk >= Build.VERSION_CODES.M) {
            out.add(Manifest.permission.ACCESS_FINE_LOCATION);
            out.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (sdk <= 28) {
                out.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                out.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        return out;
    }

    /**
     * Media — images and video from API 33, external storage below (with write
     * access up to API 28).
     */
    public static List<String> mediaSet(int sdk) {
        if (sdk < Build.VERSION_CODES.M) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        // From API 33, media reads need the separate image and video permissions instead of
        // external storage.
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            out.add(Manifest.permission.READ_MEDIA_IMAGES);
            out.add(Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            out.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (sdk <= 28) out.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return out;
    }

    /** True when the configured kiosk mode is "offline". */
    public static boolean mediaInUse(String kioskMode) {
        // A null mode is simply not "offline".
        return "offline".equals(kioskMode);
    }

    public static boolean mediaInUse(Context context) {
        // A missing setting reads as "", which is not offline.
        return mediaInUse(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("kiosk_mode", ""));
    }

    /** Notifications — only when the device needs the runtime permission. */
    public static List<String> notificationSet(int sdk, boolean isTv) {
        if (!ServiceNotification.needsRuntimePermission(sdk, isTv)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Whether a needed POST_NOTIFICATIONS permission is denied. */
    public static boolean notificationPermissionMissing(Context ctx) {
        return !missing(ctx, notificationSet(
                Build.VERSION.SDK_INT, TvSupport.isTv(ctx))).isEmpty();
    }

    private static List<String> missing(Context ctx, List<String> perms) {
        List<String> out = new ArrayList<>();
        // Below API 23 permissions are granted at install, so nothing is ever reported missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return out;
        }
        for (String p : perms) {
            if (ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                out.add(p);
            }
        }
        return out;
    }

    /** The media set's denied permissions. */
    public static List<String> missingMedia(Context ctx) {
        return missing(ctx, mediaSet(Build.VERSION.SDK_INT));
    }

    /**
     * First-run — onboarding ∪ notifications, in one request.
     *
     * @return true if a request was made; false if nothing was missing, the device
     *         is below API 23, or the request failed.
     */
    public static boolean requestFirstRunIfNeeded(Activity activity) {
        return request(activity,
                missing(activity, firstRunSet(Build.VERSION.SDK_INT, TvSupport.isTv(activity))),
                REQUEST_ONBOARDING, "first-run");
    }

    /** Onboarding — location, plus storage up to API 28. */
    public static boolean requestOnboardingIfNeeded(Activity activity) {
        return request(activity,
                missing(activity, onboardingSet(Build.VERSION.SDK_INT)),
                REQUEST_ONBOARDING, "onboarding");
    }

    /** Media — the missing media permissions. */
    public static boolean requestMedia(Activity activity) {
        return request(activity, missingMedia(activity), REQUEST_MEDIA, "media");
    }

    /**
     * Asks for notifications when the device needs the runtime permission and it
     * is not yet granted.
     *
     * @return true if a request was made.
     */
    public static boolean requestNotifications(Activity activity) {
        return request(activity,
                missing(activity, notificationSet(Build.VERSION.SDK_INT, TvSupport.isTv(activity))),
                REQUEST_NOTIFICATIONS, "notification");
    }

    private static boolean request(Activity activity, List<String> missing, int code, String label) {
        // Nothing is asked below API 23 or when nothing is missing. Both cases return false
        // without logging.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || missing.isEmpty()) return false;
        try {
            activity.requestPermissions(missing.toArray(new String[0]), code);
            AppLogger.i(TAG, "asking for " + label + " permissions " + missing + " from " + activity.getClass().getSimpleName());
            return true;
        } catch (Throwable failure) {
            AppLogger.e(TAG, label + " permission request failed: ", failure);
            return false;
        }
    }

    /**
     * True when all-files access is not granted on API 30+, unless this install
     * was marked as having no screen to grant it from.
     */
    public static boolean allFilesAccessMissing(Context ctx) {
        // Environment.isExternalStorageManager exists only from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        try {
            // A null context skips the marker and queries the system directly. When the marker is
            // set, the answer is always false.
            if (ctx == null
                    || !PreferenceManager.getDefaultSharedPreferences(ctx)
                            .getBoolean(PREF_NO_ALL_FILES_SCREEN, false)) {
                return !Environment.isExternalStorageManager();
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Records that this install has no screen for granting all-files access. */
    public static void markNoAllFilesScreen(Context ctx) {
        try {
            PreferenceManager.getDefaultSharedPreferences(ctx)
                    .edit().putBoolean(PREF_NO_ALL_FILES_SCREEN, true).apply();
        } catch (Throwable t) {
        }
    }
}
