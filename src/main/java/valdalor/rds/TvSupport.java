/*
 * Decides whether the device is KIND_FIRE_TV, KIND_ANDROID_TV or KIND_NONE and caches the answer
 * in a volatile static. kind gathers the UI mode type, the leanback and Fire feature flags, and
 * the build manufacturer and model. classify then ranks the Fire evidence first. pairingQrSizePx
 * is independent of that state.
 */
package valdalor.rds;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

public final class TvSupport {

    public static final String KIND_NONE = "";
    public static final String KIND_ANDROID_TV = "androidtv";
    public static final String KIND_FIRE_TV = "firetv";
    static final String FEATURE_FIRE_TV = "amazon.hardware.fire_tv";

    /**
     * Stays null until the first kind call with a non-null context; later calls return it without
     * querying the system. A null context gives KIND_NONE and caches nothing.
     */
    private static volatile String sKind;

    private TvSupport() {}

    /**
     * Fire evidence beats the television UI mode and leanback, so a device reporting both still
     * yields firetv.
     */
    public static String classify(int uiModeType, boolean hasLeanback, boolean hasFireFeature, String brand, String model) {
        if (hasFireFeature || isFireModel(brand, model)) {
            return KIND_FIRE_TV;
        }
        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION || hasLeanback) {
            return KIND_ANDROID_TV;
        }
        return KIND_NONE;
    }

    /**
     * The model must start with "AFT" (case-sensitive), and the trimmed brand must equal the
     * literal ignoring case. Either value being null gives false.
     */
    public static boolean isFireModel(String brand, String model) {
        return model != null
                && brand != null
                && model.startsWith("AFT")
                && brand.trim().equalsIgnoreCase("Amazon");
    }

    public static boolean isFireTv(Context context) {
        return KIND_FIRE_TV.equals(kind(context));
    }

    public static boolean isTv(Context context) {
        return !KIND_NONE.equals(kind(context));
    }

    public static String kind(Context context) {
        if (sKind != null) {
            return sKind;
        }
        if (context == null) {
            return KIND_NONE;
        }

        // If the service is unavailable, only leanback and the Fire checks decide.
        int uiMode = Configuration.UI_MODE_TYPE_UNDEFINED;
        try {
            UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (manager != null) {
                uiMode = manager.getCurrentModeType();
            }
        } catch (Throwable ignored) {
        }

        boolean leanback = false;
        boolean fire = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            leanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
            fire = packageManager.hasSystemFeature(FEATURE_FIRE_TV);
        } catch (Throwable ignored) {
        }

        sKind = classify(uiMode, leanback, fire, Build.MANUFACTURER, Build.MODEL);
        return sKind;
    }

    /**
     * Outside portrait kiosk mode, or with an unknown screen size, the size is 300 dp converted to
     * pixels. Otherwise it is the smaller of 42% of the width and 62% of the height, floored at
     * 300 dp. For example, 1080x1920 at density 1 gives min(454, 1190) = 454.
     */
    public static int pairingQrSizePx(boolean portraitKiosk, int screenWidthPx, int screenHeightPx, float density) {
        int minimumSizePx = Math.round(300f * density);
        if (!portraitKiosk || screenWidthPx <= 0 || screenHeightPx <= 0) {
            return minimumSizePx;
        }

        int byWidth = Math.round(screenWidthPx * 0.42f);
        int byHeight = Math.round(screenHeightPx * 0.62f);
        return Math.max(minimumSizePx, Math.min(byWidth, byHeight));
    }
}
