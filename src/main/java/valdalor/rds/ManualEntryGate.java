package valdalor.rds;

/**
 * On-device gate for the manual-entry option on the pairing screens: tells
 * whether the device is already paired and which settings target a typed
 * passcode unlocks.
 */
final class ManualEntryGate {

    /**
     * Static helpers only; no instances.
     */
    private ManualEntryGate() { }

    /** Admin settings target. */
    static final int ADMIN = 1;
    /** User settings target. */
    static final int USER = 2;
    /** No match — or no passcode configured. */
    static final int NONE = 0;

    /**
     * A device counts as "already paired" when both values are present and
     * not blank.
     */
    public static boolean isPaired(String installationCode, String deviceId) {
        // Whitespace-only values count as missing, so "  " is not paired.
        return installationCode != null
                && !installationCode.trim().isEmpty()
                && deviceId != null
                && !deviceId.trim().isEmpty();
    }

    /**
     * Maps a typed passcode to the settings target it unlocks by comparing it
     * with the two stored codes. Empty or unset codes never match.
     * Returns one of {@link #ADMIN}, {@link #USER} or {@link #NONE}.
     * Comparison is constant-time via {@link HmacHelper#constantTimeEquals}.
     */
    public static int target(String typed, String adminCode, String userCode) {
        // An empty typed value never matches, even when a stored code is empty too.
        if (typed == null || typed.isEmpty()) return NONE;
        // Values are not trimmed, so " 1234" does not match "1234". When both codes are equal,
        // ADMIN wins.
        if (adminCode != null && !adminCode.isEmpty()
                && HmacHelper.constantTimeEquals(typed, adminCode)) return ADMIN;
        if (userCode != null && !userCode.isEmpty()
                && HmacHelper.constantTimeEquals(typed, userCode)) return USER;
        return NONE;
    }
}
