/*
 * Maps the app configuration's touchscreen value to "finger", "stylus", "fake", "none" or
 * "unknown". When the configuration reports none of finger, stylus or no-touch, it falls back to
 * the package manager's system features. Any exception thrown on the way yields "unknown".
 */
package valdalor.rds;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * Classifies device touchscreen as finger touch, stylus pen, fake-touch mouse emulation, no touch,
 * or unknown.
 */
public final class TouchCapability {
    private TouchCapability() {
    }

    public static String describe(Context context) {
        try {
            Context app = context.getApplicationContext();
            PackageManager pm = app.getPackageManager();
            int touchscreen = app.getResources().getConfiguration().touchscreen;
            if (touchscreen == Configuration.TOUCHSCREEN_FINGER) {
                return "finger";
            }
            if (touchscreen == Configuration.TOUCHSCREEN_STYLUS) {
                return "stylus";
            }
            if (touchscreen == Configuration.TOUCHSCREEN_NOTOUCH) {
                return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH) ? "fake" : "none";
            }
            // This is reached for an undefined or unrecognised touchscreen value. A declared
            // touchscreen feature still counts as finger, and fake-touch alone gives "fake" rather
            // than "none".
            if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                return "finger";
            }
            return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH) ? "fake" : "unknown";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }
}
