/*
 * Runs one context-only static action chosen by kind: 0 applies lockdown from preferences, 1
 * retries the reboot-log flush, 2 handles a restart handover timeout, 3 wakes the screen at
 * process start, and any other value flushes held taps. The stored context is passed unchanged.
 */
package valdalor.rds;

import android.content.Context;

/**
 * Runnable con un Context que ejecuta una acción según {@code kind}.
 */
public final class ContextActionRunnable implements Runnable {

    public final int kind;
    public final Context context;

    public ContextActionRunnable(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PanelSettings.applyLockdownFromPrefs(context);
                return;
            case 1:
                RebootLog.retryFlush(context);
                return;
            case 2:
                RestartScheduler.handleHandoverTimeout(context);
                return;
            case 3:
                ScreenControl.wakeOnProcessStart(context);
                return;
            default:
                TapLog.flushHeldTaps(context);
        }
    }
}
