package valdalor.rds;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One idle clock for the whole app: every touch or key anywhere resets it,
 * and each registered listener gets onIdle once after its own threshold with
 * nobody touching the screen. A web page can hold the screen awake for a
 * while (a lease); while it holds, nothing counts as idle.
 *
 * All callbacks run on the main thread.
 */
final class IdleMonitor {

    private static final String TAG = "IDLE";

    /** Something that acts after a stretch with no interaction. */
    public interface Listener {
        /** Name for the log. */
        String idleName();

        /** Idle time before onIdle; 0 or less turns this listener off. */
        long idleThresholdMs();

        /** The threshold passed with nobody touching the screen; runs on the UI thread. */
        void onIdle();

        /** Someone touched the screen, or a page took a lease. */
        void onInteraction();
    }

    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static final Object sLock = new Object();

    // Starts at boot time: nobody has touched this process yet.
    private static long sLastInteraction = 0L;
    private static long sLeaseUntil = 0L;
    // Per listener: when its countdown was last re-armed, and whether it already fired.
    private static final Map<Listener, Long> sArmedAt = new HashMap<>();
    private static final List<Listener> sFired = new ArrayList<>();

    private static final Runnable sCheck = IdleMonitor::check;

    private IdleMonitor() {}

    public static void register(Listener l) {
        synchronized (sLock) {
            if (!sArmedAt.containsKey(l)) sArmedAt.put(l, SystemClock.elapsedRealtime());
        }
        reschedule();
    }

    public static void unregister(Listener l) {
        synchronized (sLock) {
            sArmedAt.remove(l);
            sFired.remove(l);
        }
        reschedule();
    }

    /** Restarts one listener's countdown without counting as a touch for the others. */
    public static void noteActivityFor(Listener l) {
        synchronized (sLock) {
            if (!sArmedAt.containsKey(l)) return;
            sArmedAt.put(l, SystemClock.elapsedRealtime());
            sFired.remove(l);
        }
        reschedule();
    }

    /** A touch or a key: every countdown starts again. */
    public static void noteInteraction() {
        synchronized (sLock) {
            sLastInteraction = SystemClock.elapsedRealtime();
        }
        interacted();
    }

    /**
     * How long nobody has touched the screen; 0 while a lease holds, and
     * counted from the lease's end once it ran out.
     */
    public static long idleForMs() {
        synchronized (sLock) {
            long now = SystemClock.elapsedRealtime();
            if (sLeaseUntil > now) return 0L;
            return now - Math.max(sLastInteraction, sLeaseUntil);
        }
    }

    /** Holds the screen awake (nothing goes idle) for the given seconds. */
    public static void holdAwakeFor(long seconds, String reason) {
        long s = Math.max(0L, seconds);
        synchronized (sLock) {
            sLeaseUntil = SystemClock.elapsedRealtime() + s * 1000L;
        }
        AppLogger.i(TAG, "screen held awake for " + s + " s (" + reason + ")");
        interacted();
    }

    /** Ends a lease early; the idle time counts from now. */
    public static void releaseLease() {
        synchronized (sLock) {
            long now = SystemClock.elapsedRealtime();
            if (sLeaseUntil <= now) return;
            sLeaseUntil = now;
        }
        AppLogger.i(TAG, "screen hold released");
        reschedule();
    }

    // Clears the fired marks and tells every listener, on the main thread.
    private static void interacted() {
        final List<Listener> ls;
        synchronized (sLock) {
            sFired.clear();
            ls = new ArrayList<>(sArmedAt.keySet());
        }
        onMain(() -> {
            for (Listener l : ls) l.onInteraction();
        });
        reschedule();
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else sMain.post(r);
    }

    private static void reschedule() {
        sMain.removeCallbacks(sCheck);
        sMain.post(sCheck);
    }

    // Fires the listeners whose threshold passed and books the next check.
    private static void check() {
        List<Listener> due = new ArrayList<>();
        long next = Long.MAX_VALUE;
        synchronized (sLock) {
            long now = SystemClock.elapsedRealtime();
            // While a lease holds nobody fires; look again when it ends.
            long since = Math.max(sLastInteraction, sLeaseUntil);
            for (Map.Entry<Listener, Long> e : sArmedAt.entrySet()) {
                Listener l = e.getKey();
                long threshold = l.idleThresholdMs();
                if (threshold <= 0 || sFired.contains(l)) continue;
                long at = Math.max(since, e.getValue()) + threshold;
                if (at <= now && sLeaseUntil <= now) {
                    sFired.add(l);
                    due.add(l);
                } else {
                    next = Math.min(next, Math.max(at, sLeaseUntil));
                }
            }
            if (next != Long.MAX_VALUE) {
                sMain.removeCallbacks(sCheck);
                sMain.postDelayed(sCheck, Math.max(0L, next - now));
            }
        }
        for (Listener l : due) {
            AppLogger.i(TAG, l.idleName() + ": idle for " + (l.idleThresholdMs() / 1000) + " s");
            l.onIdle();
        }
    }
}
