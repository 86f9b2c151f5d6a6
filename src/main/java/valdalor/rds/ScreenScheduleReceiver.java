package valdalor.rds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets the screen schedule's alarm at a window edge and evaluates the
 * schedule off the main thread.
 */
public class ScreenScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> evaluateAndFinish(app, "window edge", pending), "ScreenSchedule").start();
    }

    public static void evaluateAndFinish(Context ctx, String reason, PendingResult pending) {
        try {
            ScreenSchedule.evaluateInline(ctx, reason);
        } catch (Throwable t) {
            AppLogger.w("SCHEDULE", "screen schedule evaluation failed: " + t);
        } finally {
            if (pending != null) pending.finish();
        }
    }
}
