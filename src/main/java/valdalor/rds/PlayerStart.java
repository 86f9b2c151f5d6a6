package valdalor.rds;

import android.os.SystemClock;

/**
 * The rules of starting the panel's media player: a per-process throttle that lets a launch
 * through only while no player is alive and no other launch is in flight.
 */
final class PlayerStart {

    private static final String TAG = "PLAYER_START";

    /** Number of live player activity instances in this process. */
    private static int sLive;

    /** uptimeMillis of the last claimed launch, or -1. */
    private static long sClaimedAt = -1L;
    /**
     * Kept only for the skip log line.
     */
    private static String sClaimedBy = "";

    /** A claim expires after this long, even if the player never appears. */
    static final long IN_FLIGHT_MS = 2_000L;

    private PlayerStart() {}

    /** True while a player activity instance is alive in this process. */
    public static synchronized boolean alive() {
        return sLive > 0;
    }

    /**
     * Pure decision, for tests. Launch only when no instance is alive in the process AND no launch
     * is already in flight. An unset claim (-1) or a clock that went backwards lets the launch
     * through rather than wedging the player shut on one bad reading.
     */
    public static boolean mayLaunch(int live, long claimedAtMs, long nowMs) {
        if (live > 0) {
            return false;
        }
        // -1 is the unset claim.
        if (claimedAtMs < 0 || nowMs < claimedAtMs) {
            return true;
        }
        // For example, claimed at 10000: a launch is still blocked at 11999 and allowed at 12000.
        return nowMs - claimedAtMs >= IN_FLIGHT_MS;
    }

    /** Boot brings up the UI unless the panel was off at the last boot. */
    public static boolean bootShouldBringUi(boolean panelOffLastBoot) {
        return !panelOffLastBoot;
    }

    /**
     * Claims the right to start the player. Returns false (and can start nothing) if an instance is
     * alive or another launch is in flight. Claiming does NOT record arrival - {@link #created()}
     * does, when the activity actually exists.
     */
    public static boolean claim(String who) {
        long now;
        int live;
        long claimedAt;
        String claimedBy;
        boolean may;
        // Check and claim happen under one lock, so two concurrent callers cannot both win.
        synchronized (PlayerStart.class) {
            // Read under the lock, so a later claim never sees an earlier one's time as the
            // future. uptimeMillis is monotonic within one boot.
            now = SystemClock.uptimeMillis();
            live = sLive;
            claimedAt = sClaimedAt;
            claimedBy = sClaimedBy;
            may = mayLaunch(live, claimedAt, now);
            if (may) {
                sClaimedAt = now;
                sClaimedBy = who;
            }
        }
        // Logged outside the lock.
        try {
            if (may) {
                AppLogger.i(TAG, "player launch by " + who);
            } else if (live > 0) {
                AppLogger.i(TAG, "player already running in this boot - " + who + " does not launch another");
            } else {
                AppLogger.i(TAG, "player launch already requested by " + claimedBy + " "
                        + (now - claimedAt) + " ms ago - " + who + " skips");
            }
        } catch (Throwable ignored) {
            // logging must never fail a decision
        }
        return may;
    }

    /** The player activity is alive in this process. */
    public static synchronized void created() {
        sLive++;
        // Arrival consumes the claim, so after this instance is destroyed a new launch is allowed
        // immediately.
        sClaimedAt = -1L;
    }

    /** The player activity is gone. */
    public static synchronized void destroyed() {
        // Floored at 0 so that extra destroyed() calls cannot leave a deficit that later created()
        // calls would have to repay.
        if (sLive > 0) {
            sLive--;
        }
    }

    /**
     * Whether a panel command may start the player: always in offline mode; otherwise only for a
     * known kind other than {@code url_tablet}, with a server URL and a panel code set.
     */
    public static boolean serviceMayStartPlayer(String kind, String url, String panelCode, String mode) {
        if ("offline".equals(mode)) {
            return true;
        }
        // Checked after the offline test, so offline mode ignores kind entirely.
        if (kind == null || "url_tablet".equals(kind)) {
            return false;
        }
        return url != null && !url.isEmpty() && panelCode != null && !panelCode.isEmpty();
    }

    /** Test-only: forget everything. */
    public static synchronized void resetForTest() {
        sLive = 0;
        sClaimedAt = -1L;
        sClaimedBy = "";
    }

    /**
     * Next playlist position, wrapping; 0 for an empty playlist, an out-of-range position or a
     * destroyed player.
     */
    public static int nextIndex(int current, int count, boolean destroyed) {
        if (count <= 0) {
            return 0;
        }
        // Destroyed or out-of-range positions restart at 0 instead of continuing.
        if (destroyed || current < 0 || current >= count) {
            return 0;
        }
        // For example, 4 of 5 wraps to 0.
        return (current + 1) % count;
    }
}
