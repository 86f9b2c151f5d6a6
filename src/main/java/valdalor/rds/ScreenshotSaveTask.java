package valdalor.rds;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Runnable that hands a captured bitmap to {@link ScreenshotCapture}; the
 * constructor used selects the target method.
 */
public final class ScreenshotSaveTask implements Runnable {

    public final int mode;
    public final Context ctx;
    public final Bitmap bitmap;

    /** Forwards to {@link ScreenshotCapture#saveScreenshot}. */
    public ScreenshotSaveTask(Context ctx, Bitmap bitmap) {
        this.mode = 0;
        this.ctx = ctx;
        this.bitmap = bitmap;
    }

    /** Forwards to {@link ScreenshotCapture#handleCapturedBitmap}. */
    public ScreenshotSaveTask(Bitmap bitmap, Context ctx) {
        // Only the parameter order tells this constructor from the one above, so swapping the
        // arguments at a call site switches the target method.
        this.mode = 1;
        this.bitmap = bitmap;
        this.ctx = ctx;
    }

    @Override public final void run() {
        // mode is only ever 0 or 1, set by the constructor used.
        switch (mode) {
            case 0: ScreenshotCapture.saveScreenshot(ctx, bitmap); break;
            default: ScreenshotCapture.handleCapturedBitmap(ctx, bitmap); break;
        }
    }
}
