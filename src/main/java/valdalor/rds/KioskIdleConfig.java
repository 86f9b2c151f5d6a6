package valdalor.rds;

import android.content.SharedPreferences;

/**
 * Pure, side-effect-free source for the idle-redirect setting.
 *
 * <ul>
 *   <li>Disabled unless {@link #PREF_ENABLED} is exactly {@code 1}.</li>
 *   <li>The threshold is clamped to a 30 s floor ({@link #MIN_MS}).</li>
 *   <li>{@link #notifyIfChanged} fires the listener only on a real change of
 *       the (enabled, seconds) pair.</li>
 * </ul>
 */
public final class KioskIdleConfig {

    /** Default idle threshold (five minutes) when no seconds value is stored. */
    public static final int DEFAULT_SECONDS = 300;
    /** Floor on the idle threshold. */
    public static final long MIN_MS = 30 * 1000L;

    public static final String PREF_ENABLED = "kiosk_idle_redirect";
    public static final String PREF_SECONDS = "kiosk_idle_redirect_seconds";

    /** Single listener slot; the last registration wins. */
    private static volatile Runnable sListener;

    private KioskIdleConfig() {
        // Utility class with no instances.
    }

    /**
     * Whether the idle redirect is enabled.
     *
     * @param prefs the shared prefs, or {@code null}, which reads as disabled.
     * @return {@code true} only when prefs exist and
     *              {@link #PREF_ENABLED} is strictly equal to {@code 1}.
     */
    public static boolean enabled(SharedPreferences prefs) {
        // Any stored value other than 1, such as 2, reads as disabled. Both keys must be stored as
        // ints; getInt throws ClassCastException otherwise.
        return prefs != null && prefs.getInt(PREF_ENABLED, 0) == 1;
    }

    /**
     * Effective idle threshold in milliseconds, clamped to {@link #MIN_MS}.
     *
     * @param prefs the shared prefs, or {@code null}.
     * @return {@code prefs=null} → {@link #DEFAULT_SECONDS} × 1 000; otherwise
     *              the stored seconds × 1 000, at least {@link #MIN_MS}.
     */
    public static long thresholdMs(SharedPreferences prefs) {
        int seconds = prefs != null
                ? prefs.getInt(PREF_SECONDS, DEFAULT_SECONDS) : DEFAULT_SECONDS;
        // Multiplying by 1000L avoids int overflow. Example: 10 s gives 30 000, 0 or a negative
        // value gives 30 000, and 600 gives 600 000.
        return Math.max(MIN_MS, seconds * 1000L);
    }

    /**
     * Whether the setting changed. The enabled values compare as "equal to
     * {@code 1}"; the seconds compare directly.
     *
     * @return {@code true} iff the enabled flag or the seconds value differs
     *              between the old and the new pair.
     */
    public static boolean changed(int oldEnabled, int oldSeconds,
                                  int newEnabled, int newSeconds) {
        final boolean oldEnabledBool = oldEnabled == 1;
        final boolean newEnabledBool = newEnabled == 1;
        // Example: (2, 300) to (0, 300) is no change, since both are disabled.
        return oldEnabledBool != newEnabledBool || oldSeconds != newSeconds;
    }

    /**
     * Fires the listener, if one is registered, when the setting changed.
     * Exceptions from the listener are ignored.
     *
     * @return {@code true} iff the setting changed.
     */
    public static boolean notifyIfChanged(int oldEnabled, int oldSeconds,
                                          int newEnabled, int newSeconds) {
        if (!changed(oldEnabled, oldSeconds, newEnabled, newSeconds)) {
            return false;
        }
        // The volatile slot is read once so a concurrent clear cannot null it between the check
        // and the call.
        Runnable fire = sListener;
        if (fire != null) {
            // The listener runs synchronously on the caller's thread.
            try { fire.run(); } catch (Throwable ignored) { }
        }
        return true;
    }

    /**
     * Registers / replaces the listener called by {@link #notifyIfChanged},
     * on the calling thread. Pass {@code null} to disable callbacks.
     */
    public static void setListener(Runnable listener) {
        sListener = listener;
    }

    /**
     * Clears the listener only if it is still the given one.
     */
    public static void clearListener(Runnable expected) {
        // The listener is compared by reference, so a stale owner cannot clear a newer listener.
        if (sListener == expected) sListener = null;
    }
}
