/*
 * Static pass-throughs to two platform calls: thermal headroom from PowerManager and an
 * accessibility-service screenshot of the default display.
 */
package valdalor.rds;

import android.accessibilityservice.AccessibilityService;
import android.os.PowerManager;
import android.view.Display;

import java.util.concurrent.Executor;

/**
 * Static wrappers for PowerManager.getThermalHeadroom and
 * AccessibilityService.takeScreenshot.
 */
public abstract class PowerScreenshotHelper {

    public static float thermalHeadroom(PowerManager pm) {
        // The argument is a forecast window in seconds, so 10 asks for the headroom expected ten
        // seconds ahead.
        return pm.getThermalHeadroom(10);
    }

    public static void takeScreenshot(ScreenshotAccessibilityService svc,
                                      Executor executor,
                                      AccessibilityService.TakeScreenshotCallback callback) {
        svc.takeScreenshot(Display.DEFAULT_DISPLAY, executor, callback);
    }
}
