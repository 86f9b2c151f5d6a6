package valdalor.rds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered at process start for the screen coming on: a display woken
 * inside an off window (a power key, the system) gets the dark screen back.
 */
public class ScreenWatchdogReceiver extends BroadcastReceiver {

    // The event that woke this receiver, for the log.
    private volatile String action;

    @Override
    public void onReceive(Context context, Intent intent) {
        action = intent == null ? null : intent.getAction();
        PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> runReceiveTask(this, app, pending), "ScreenWatchdog").start();
    }

    public static void runReceiveTask(ScreenWatchdogReceiver self, Context ctx, PendingResult pending) {
        try {
            ScreenSchedule.evaluateInline(ctx, "screen event " + self.action);
        } catch (Throwable t) {
            AppLogger.w("SCHEDULE", "screen event evaluation failed: " + t);
        } finally {
            if (pending != null) pending.finish();
        }
    }
}
