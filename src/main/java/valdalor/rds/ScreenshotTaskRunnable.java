/*
 * Runs in one of two modes, set by the constructor used. The Context constructor sets kind 0, and
 * run captures a screenshot with the stored message and quality. The ActivityResultRegistry
 * constructor sets kind 1 and reuses the same fields, storing the request code in quality and the
 * result data in message, so run calls dispatchResult(code, data).
 */
package valdalor.rds;

import android.content.Context;

/**
 * Runnable que lanza una captura de pantalla o reenvía un código y un dato al
 * receptor, según {@code kind}.
 */
public final class ScreenshotTaskRunnable implements Runnable {

    public final int kind;
    public final Object context;
    public final Object message;
    public final int quality;

    public ScreenshotTaskRunnable(androidx.activity.result.ActivityResultRegistry holder, int code, Object data) {
        this.kind = 1;
        this.context = holder;
        this.quality = code;
        this.message = data;
    }

    public ScreenshotTaskRunnable(Context context, String message, int quality) {
        this.kind = 0;
        this.context = context;
        this.message = message;
        this.quality = quality;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ScreenshotCapture.capture((Context) context, (String) message, quality);
                return;
            default:
                androidx.activity.result.ActivityResultRegistry holder = (androidx.activity.result.ActivityResultRegistry) context;
                Object data = message;
                holder.dispatchResult(quality, data);
        }
    }
}
