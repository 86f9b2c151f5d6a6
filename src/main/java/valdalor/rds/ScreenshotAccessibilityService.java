package valdalor.rds;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service whose only job is {@code takeScreenshot} (API 30+): a picture of the
 * whole screen, whatever app is in front. It reads no events. The operator turns it on in
 * Settings -> Accessibility; until then captures fall back to the app's own window.
 */
public class ScreenshotAccessibilityService extends AccessibilityService {

    private static final String TAG = "SCREENSHOT";

    /** Receives the capture as a software bitmap, or null when the screen could not be taken. */
    public interface Callback {
        void onScreenshot(Bitmap bitmap);
    }

    /** The connected instance; null while the service is off. */
    private static volatile ScreenshotAccessibilityService sInstance;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sInstance = this;
        AppLogger.i(TAG, "accessibility service connected");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sInstance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    /** True when the operator has switched this service on. */
    public static boolean isEnabled(Context ctx) {
        String list = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (list == null || list.isEmpty()) return false;
        ComponentName me = new ComponentName(ctx, ScreenshotAccessibilityService.class);
        for (String s : list.split(":")) {
            if (me.equals(ComponentName.unflattenFromString(s))) return true;
        }
        return false;
    }

    /**
     * Takes the whole screen and hands it to cb on the main thread. False, with cb never called,
     * below API 30 or while the service is not connected.
     */
    static boolean capture(final Callback cb) {
        final ScreenshotAccessibilityService svc = sInstance;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || svc == null) return false;
        PowerScreenshotHelper.takeScreenshot(svc, svc.getMainExecutor(),
                new AccessibilityService.TakeScreenshotCallback() {
                    @Override
                    public void onSuccess(AccessibilityService.ScreenshotResult result) {
                        Bitmap copy = null;
                        try (HardwareBuffer hb = result.getHardwareBuffer()) {
                            Bitmap hw = Bitmap.wrapHardwareBuffer(hb, result.getColorSpace());
                            // A hardware bitmap cannot be compressed; a software copy can.
                            if (hw != null) {
                                copy = hw.copy(Bitmap.Config.ARGB_8888, false);
                                hw.recycle();
                            }
                        } catch (Throwable t) {
                            AppLogger.w(TAG, "screenshot not converted: " + t);
                        }
                        cb.onScreenshot(copy);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        AppLogger.w(TAG, "accessibility screenshot failed: " + errorCode);
                        cb.onScreenshot(null);
                    }
                });
        return true;
    }
}
