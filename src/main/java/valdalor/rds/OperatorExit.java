package valdalor.rds;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * The operator's exit to the launcher, kept across a package update so the update does not
 * bring the player back; boot and a manual launch clear it.
 */
public final class OperatorExit {

    private static final String TAG = "OPERATOR_EXIT";
    static final String PREF = "operator_exited";

    private OperatorExit() {}

    public static void mark(Context ctx) {
        // commit: the process is killed right after an exit.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(PREF, true).commit();
        AppLogger.i(TAG, "operator exit marked");
    }

    public static boolean isSet(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF, false);
    }

    public static void clear(Context ctx, String reason) {
        if (!isSet(ctx)) return;
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(PREF).apply();
        AppLogger.i(TAG, "operator exit cleared: " + reason);
    }

    /** A start from the launcher icon (phone or TV launcher). */
    public static boolean isManualLaunch(Intent intent) {
        return intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    || intent.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    }

    /** What the boot receiver does: "skip_exited", "skip_no_autostart", else "relaunch" after
     *  an update or "launch". */
    public static String decide(String action, boolean exited, boolean autostartEnabled) {
        if (exited) return "skip_exited";
        if (!autostartEnabled) return "skip_no_autostart";
        return Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) ? "relaunch" : "launch";
    }
}
