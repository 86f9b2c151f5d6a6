package valdalor.rds;

import android.content.Context;

/**
 * Runnable con un Context y un texto que ejecuta una acción según
 * {@code kind}.
 */
public final class ContextTextRunnable implements Runnable {

    public final int kind;
    public final String text;
    public final Context context;

    public ContextTextRunnable(Context context, String text, int kind) {
        this.kind = kind;
        this.context = context;
        this.text = text;
    }

    /**
     * Without an explicit kind this defaults to 1, relaunchUi.
     */
    public ContextTextRunnable(Context context, String text) {
        this.kind = 1;
        this.text = text;
        this.context = context;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 are explicit; any other value, negative included, runs doSync.
        switch (kind) {
            case 0:
                PanelSettings.applyNow(context, text);
                return;
            case 1:
                RemoteRestart.relaunchUi(context, text);
                return;
            case 2:
                RemoteRestart.verify(context, text);
                return;
            case 3:
                ScreenSchedule.evaluateInline(context, text);
                return;
            default:
                UsbToLocalSync.doSync(context, text);
        }
    }
}
