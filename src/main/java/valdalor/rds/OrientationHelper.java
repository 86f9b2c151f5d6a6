package valdalor.rds;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

/**
 * Applies the screen orientation chosen in the settings or by the panel (preference
 * {@code screen_orientation}) to every screen of the app.
 */
final class OrientationHelper {

    private static final String KEY = "screen_orientation";

    /** The codes SettingsActivity writes and PanelSettings accepts, in the spinner's order. */
    static final String[] VALUES = {"landscape", "landscape_reverse", "portrait", "portrait_reverse", "auto",
            DisplayDefaults.NATURAL};

    private OrientationHelper() {}

    /** Called before super.onCreate so the first frame already has the right orientation. */
    static void apply(Activity activity) {
        int requested = toRequested(current(PreferenceManager.getDefaultSharedPreferences(activity)));
        if (activity.getRequestedOrientation() != requested) {
            activity.setRequestedOrientation(requested);
        }
    }

    /** Re-applies a changed orientation to a screen that is already showing. */
    static void reapply(Activity activity) {
        apply(activity);
    }

    /** The stored code; unknown or missing codes read as landscape, as the settings spinner shows them. */
    static String current(SharedPreferences sp) {
        String code = sp.getString(KEY, VALUES[0]);
        for (String v : VALUES) {
            if (v.equals(code)) return v;
        }
        return VALUES[0];
    }

    private static int toRequested(String code) {
        switch (code) {
            case "landscape_reverse":
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case "portrait":
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case "portrait_reverse":
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case "auto":
                return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            case DisplayDefaults.NATURAL:
                // the display's own orientation, whatever the sensor says
                return ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }
}
