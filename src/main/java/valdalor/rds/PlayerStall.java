package valdalor.rds;

/**
 * The pure inputs and decisions of the player's stall watchdog.
 */
final class PlayerStall {
    /** Ticker period - coarse by design, the watchdog thresholds are tens of seconds. */
    static final long TICK_MS = 5_000L;
    /** Floor past the planned duration before a TIMED ritual counts as jammed. */
    static final long TIMED_GRACE_MS = 15_000L;
    /** How long a video can sit frozen-but-not-paused before the player counts as jammed. */
    static final long VIDEO_STALL_MS = 15_000L;

    static final int KIND_NONE = 0;
    static final int KIND_VIDEO = 1;
    static final int KIND_TIMED = 2;

    private PlayerStall() {}

    /**
     * When the frozen window of the current run started, or 0 while paused, waiting or ended.
     * A fresh run starts the clock at {@code now}; an ongoing run keeps its original mark.
     */
    public static long notMovingSince(long runningStartOrZero, long now,
            boolean paused, boolean waiting, boolean ended) {
        // Any non-running state resets the mark, so the next run starts a new frozen window.
        if (ended || paused || waiting) {
            return 0L;
        }
        return runningStartOrZero > 0L ? runningStartOrZero : now;
    }

    /** Should the detector force-advance the ritual right now? */
    public static boolean stalled(int kind, long now, long deadlineMs, long plannedMs,
            long videoRunStart, boolean paused) {
        if (paused) {
            return false; // a deliberate pause is never a stall
        }
        switch (kind) {
            case KIND_VIDEO:
                // For example, a run starting at 100000 is stalled from 115000 on. A mark of 0
                // never stalls.
                return videoRunStart > 0L && now - videoRunStart >= VIDEO_STALL_MS;
            case KIND_TIMED:
                // Zero or negative plan or deadline never stalls. For example, a plan of 30000
                // stalls once now is 45000 past the deadline.
                return plannedMs > 0L && deadlineMs > 0L
                        && now - deadlineMs >= plannedMs + TIMED_GRACE_MS;
            default:
                return false;
        }
    }
}
