package valdalor.rds;

/**
 * The player's volume rules.
 */
final class PlayerVolume {

    /** Preference key of the saved volume. */
    static final String PREF = "volume";

    /** -1 = leave the level alone. */
    static final int LEAVE_ALONE = -1;

    private PlayerVolume() {}

    /**
     * The level to apply when the player starts: {@link #LEAVE_ALONE} unless {@code restore} is
     * set, otherwise the saved level, never below 0.
     */
    public static int atPlayerStart(boolean restore, int savedLevel) {
        if (!restore) {
            return LEAVE_ALONE;
        }
        // Negative saved levels become 0. There is no upper clamp here, unlike sliderStart.
        return Math.max(0, savedLevel);
    }

    /**
     * Where the slider should start: the saved level if there is one, otherwise the default,
     * clamped to 0..{@code currentMax}.
     */
    public static int sliderStart(boolean hasSaved, int saved, int defaultLevel, int currentMax) {
        int start = hasSaved ? saved : defaultLevel;
        if (start < 0) {
            start = 0;
        }
        // The upper clamp is applied last, so a negative currentMax returns currentMax itself.
        if (start > currentMax) {
            start = currentMax;
        }
        return start;
    }
}
