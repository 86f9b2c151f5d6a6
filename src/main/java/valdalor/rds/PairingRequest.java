package valdalor.rds;

import java.util.HashMap;
import java.util.Map;

/**
 * Pure rules for the pairing screen and its fetch request (no Android
 * framework): how long a code stays usable, what counts as a duplicate
 * launch, and what onResume does with an in-flight poll or fetch.
 */
final class PairingRequest {

    /** A re-launch within this window is a duplicate: keep the current code. */
    static final long DUPLICATE_LAUNCH_MS = 3000;

    /** onResume call: a poll is running. */
    static final int RESUME_POLL = 1;
    /** onResume call: start a new code fetch. */
    static final int RESUME_START = 2;
    /** onResume call: a fetch is in flight, do nothing. */
    static final int RESUME_WAIT = 3;

    /** A fetch running this long is treated as hung and restartable. */
    static final long START_STALE_MS = 30_000;

    private PairingRequest() {}

    /** A code older than this is no longer usable. */
    static final long CODE_USABLE_MS = 9 * 60 * 1000L;

    /**
     * What a code-fetch request sends as query params: model, sdk, platform
     * and appver (and app_id if already assigned).
     */
    public static Map<String, String> startParams(String model, int sdk, String appver,
                                                  boolean hasAppId, String appId) {
        Map<String, String> params = new HashMap<>();
        params.put("model", model);
        params.put("sdk", String.valueOf(sdk));
        params.put("platform", "android");
        params.put("appver", appver);
        // app_id is sent only when flagged as assigned and non-empty; otherwise the key is absent,
        // not blank.
        if (hasAppId && appId != null && !appId.isEmpty()) {
            params.put("app_id", appId);
        }
        return params;
    }

    /**
     * The same params plus the display width and height.
     */
    public static Map<String, String> startParams(String model, int sdk, String appver,
                                                  boolean hasAppId, String appId,
                                                  int displayW, int displayH) {
        Map<String, String> params =
                startParams(model, sdk, appver, hasAppId, appId);
        DisplaySize.put(params, displayW, displayH);
        return params;
    }

    /**
     * A code older than {@link #CODE_USABLE_MS} is rejected. A code issued
     * in the future (a clock that moved while persisted) is rejected too, as
     * is a missing issued time.
     */
    public static boolean codeUsable(long issuedAtMs, long nowMs) {
        // Zero or negative means no issued time was stored.
        if (issuedAtMs <= 0) return false;
        long age = nowMs - issuedAtMs;
        // The bound is exclusive: at exactly 540000 ms (9 min) the code is already unusable.
        return age >= 0 && age < CODE_USABLE_MS;
    }

    /**
     * A launch less than 3000 ms after the previous one is a duplicate. No previous launch (<= 0)
     * or a clock moved back (negative elapsed) never counts.
     */
    public static boolean duplicateLaunch(long lastLaunchMs, long nowMs) {
        if (lastLaunchMs <= 0) return false;
        long elapsed = nowMs - lastLaunchMs;
        return elapsed >= 0 && elapsed < DUPLICATE_LAUNCH_MS;
    }

    /** What an onResume call should do (see RESUME_* constants). */
    public static int onResume(boolean polling, boolean starting) {
        // A running poll wins over an in-flight fetch when both are set.
        if (polling) return RESUME_POLL;
        if (starting) return RESUME_WAIT;
        return RESUME_START;
    }

    /**
     * Whether a fetch is in flight right now, for the onResume repeat guard:
     * a fetch running longer than {@link #START_STALE_MS} counts as dead so a
     * hung one never blocks restarts forever.
     */
    public static boolean startPending(boolean fetching, long startedAtMs, long nowMs) {
        if (!fetching) return false;
        long elapsed = nowMs - startedAtMs;
        // A negative elapsed time, from a clock moved back, reads as not pending so a restart is
        // allowed; at exactly 30 s the fetch is stale.
        return elapsed >= 0 && elapsed < START_STALE_MS;
    }
}
