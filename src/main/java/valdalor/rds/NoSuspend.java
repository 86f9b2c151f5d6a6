package valdalor.rds;

import android.content.Context;
import android.os.PowerManager;

/** Keeps the CPU awake while the service runs, so the loops keep their timing with the screen off. */
public final class NoSuspend {

    private static final String TAG = "NO_SUSPEND";
    private static PowerManager.WakeLock sLock;

    private NoSuspend() {}

    public static synchronized void start(Context ctx) {
        if (sLock == null) {
            PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rds:NoSuspend");
            // One hold however often the service starts; stop releases it.
            sLock.setReferenceCounted(false);
        }
        if (!sLock.isHeld()) {
            sLock.acquire();
            AppLogger.i(TAG, "wake lock held");
        }
    }

    public static synchronized void stop(Context ctx) {
        if (sLock != null && sLock.isHeld()) {
            sLock.release();
            AppLogger.i(TAG, "wake lock released");
        }
    }
}
