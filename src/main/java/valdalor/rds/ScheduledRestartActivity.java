package valdalor.rds;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Handover screen of a scheduled restart: it stays in front until the app's
 * other activities have stopped, then has the process killed. It gives the
 * restart up after a timeout or when it loses the foreground.
 */
public class ScheduledRestartActivity extends Activity {

    private static final String TAG = "RestartScheduler";

    /** How often the player activity is checked for having stopped. */
    private static final long POLL_MS = 200;
    /** Delay between the other activities having stopped and the kill. */
    private static final long AFTER_STOP_MS = 500;
    /** How long the handover screen waits before giving up rather than restarting. */
    private static final long WAIT_FOR_STOP_MS = 20_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Whether this screen is waiting to hand over a restart. */
    private boolean armed;
    private long waitingSinceMs;

    private final Runnable waitForPlayerToStop = new Runnable() {
        @Override
        public void run() {
            if (!armed) return;
            // Started activities other than this one.
            int elsewhere = AppState.startedActivityCount() - 1;
            if (elsewhere <= 0) {
                AppLogger.i(TAG, "the player has stopped and Android has its place in the task; killing the process");
                getHandler(ScheduledRestartActivity.this).postDelayed(RestartScheduler::onHandoverReady, AFTER_STOP_MS);
                return;
            }
            // Elapsed realtime is used so that wall-clock changes cannot stretch or cut the 20 s
            // wait.
            if (SystemClock.elapsedRealtime() - getWaitingSinceMs(ScheduledRestartActivity.this) > WAIT_FOR_STOP_MS) {
                // Disarming before finish keeps onPause from reporting a second give-up.
                disarm(ScheduledRestartActivity.this);
                RestartScheduler.onHandoverGaveUp(ScheduledRestartActivity.this, elsewhere + " of our activities are still running after "
                        + (WAIT_FOR_STOP_MS / 1000) + "s");
                finish();
                return;
            }
            getHandler(ScheduledRestartActivity.this).postDelayed(this, POLL_MS);
        }
    };

    static boolean isArmed(ScheduledRestartActivity s) {
        return s.armed;
    }

    static Handler getHandler(ScheduledRestartActivity s) {
        return s.handler;
    }

    static long getWaitingSinceMs(ScheduledRestartActivity s) {
        return s.waitingSinceMs;
    }

    static void disarm(ScheduledRestartActivity s) {
        s.armed = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a first creation while a restart handover is in flight arms the screen.
        armed = savedInstanceState == null && RestartScheduler.isHandoverInFlight();
        if (!armed) {
            AppLogger.i(TAG, "restart handover screen came back with no restart in flight; standing down");
            finish();
            return;
        }
        AppLogger.i(TAG, "restart handover screen created");
    }

    // The back key is ignored on the handover screen.
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!armed) return;
        RestartScheduler.onHandoverVisible();
        // The 20 s window restarts at each resume.
        waitingSinceMs = SystemClock.elapsedRealtime();
        AppLogger.i(TAG, "handover screen is in front; waiting for the player to stop and save its place");
        handler.postDelayed(waitForPlayerToStop, POLL_MS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the front before the kill gives the restart up.
        if (!armed) return;
        armed = false;
        // This also drops a kill already posted by the poll, since both go through this handler.
        handler.removeCallbacksAndMessages(null);
        RestartScheduler.onHandoverGaveUp(this, "the handover screen lost the foreground");
        finish();
    }
}
