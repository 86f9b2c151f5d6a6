package valdalor.rds;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.PixelCopy;

/**
 * Forwards the {@code PixelCopy} result to
 * {@link ScreenshotCapture#handlePixelCopyResult} together with the context
 * and the target bitmap.
 */
public final class ScreenshotCopyListener implements PixelCopy.OnPixelCopyFinishedListener {

    public final Context ctx;
    public final Bitmap bitmap;

    public ScreenshotCopyListener(Context ctx, Bitmap bitmap) {
        this.ctx = ctx;
        this.bitmap = bitmap;
    }

    /**
     * r is the PixelCopy result code, passed on unchecked; the handler decides what counts as
     * success.
     */
    @Override public final void onPixelCopyFinished(int r) {
        ScreenshotCapture.handlePixelCopyResult(ctx, bitmap, r);
    }
}
