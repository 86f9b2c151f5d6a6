package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Tracks whether the system's full-screen (immersive mode) warning has been
 * confirmed, and on rooted devices confirms it once through a root shell by
 * writing Settings.Secure.immersive_mode_confirmations.
 */
final class ImmersiveCling {

    private static final String TAG = "CLING";

    /** Secure setting in which the system records confirmed full-screen warnings. */
    static final String SETTING = "immersive_mode_confirmations";
    static final String CONFIRMED = "confirmed";
    static final String[] COMMAND = {"settings", "put", "secure", SETTING, CONFIRMED};

    /** Our own persistent record that the confirmation has been established. */
    static final String PREF_DONE = "immersive_cling_preconfirmed";

    private static volatile Runnable sPlayer;

    private ImmersiveCling() {
    }

    public static boolean confirmed(String value) {
        // Null (setting absent) counts as unconfirmed; surrounding whitespace is ignored.
        return value != null && CONFIRMED.equals(value.trim());
    }

    /** True if the full-screen warning is already confirmed, by our preference or by the system setting. */
    public static boolean isConfirmed(Context context) {
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .getBoolean(PREF_DONE, false)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            return confirmed(Settings.Secure.getString(context.getContentResolver(), SETTING));
        } catch (Throwable ignored) {
            // A failed read counts as unconfirmed.
            return false;
        }
    }

    /**
     * Best-effort one-time confirmation of the full-screen warning through su.
     * On success the registered player, if any, is posted to the main thread.
     */
    public static void preconfirmIfRooted(Context context) {
        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // The preference is checked first, so after one successful write su is never invoked
            // again.
            if (prefs.getBoolean(PREF_DONE, false) || !RootHelper.isRooted()) {
                return;
            }
            // Writes the secure setting from a root shell.
            boolean ok = RootHelper.runShell(COMMAND);
            // The preference is set only on success, so a failed shell write is retried on the
            // next call.
            if (ok) {
                prefs.edit().putBoolean(PREF_DONE, true).apply();
            }
            AppLogger.i(TAG, "full-screen hint pre-confirmed through su: " + ok);
            // Read the volatile field once, so the null check and the post use the same runnable
            // even if setPlayer runs concurrently.
            Runnable player = sPlayer;
            if (ok && player != null) {
                // Posted rather than run, so the player executes on the main thread whichever
                // thread called this.
                new Handler(Looper.getMainLooper()).post(player);
            }
        } catch (Throwable t) {
            AppLogger.i(TAG, "full-screen hint not pre-confirmed: " + t);
        }
    }

    public static void setPlayer(Runnable player) {
        sPlayer = player;
    }
}
