package valdalor.rds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

/**
 * The licence state, as the server reports it in each heartbeat reply (license_expired). The
 * last state reported stays in force until a reply says otherwise, also while offline.
 */
public final class LicenseGuard {

    private static final String TAG = "LICENSE";
    static final String REPLY_KEY = "license_expired";
    static final String PREF = "license_expired";

    private LicenseGuard() {}

    /** Logs the state the service starts with. */
    public static void start(Context ctx) {
        AppLogger.i(TAG, "licence state at start: " + (isLicenseExpired(ctx) ? "expired" : "valid"));
    }

    public static boolean isLicenseExpired(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF, false);
    }

    /** The state in a reply: 1/true expired, 0/false valid, null when the reply does not say. */
    static Boolean expiredIn(JSONObject response) {
        if (response == null || !response.has(REPLY_KEY)) return null;
        Object v = response.opt(REPLY_KEY);
        if (v instanceof Boolean) return (Boolean) v;
        return response.optInt(REPLY_KEY, 1) != 0;
    }

    public static void handleHeartbeatResponse(Context ctx, JSONObject response) {
        Boolean expired = expiredIn(response);
        if (expired == null) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (sp.getBoolean(PREF, false) == expired) return;
        sp.edit().putBoolean(PREF, expired).apply();
        AppLogger.w(TAG, expired ? "the server reports the licence expired" : "the server reports the licence valid");
        // Newly expired while our screen is up: tell the person at it now.
        if (expired && AppState.isOurUiForeground()) {
            ctx.startActivity(new Intent(ctx, LicenseExpiredActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Shows the expired notice over the activity while the licence is expired. */
    public static void checkAndAlert(Activity activity) {
        if (activity.isFinishing() || !isLicenseExpired(activity)) return;
        activity.startActivity(new Intent(activity, LicenseExpiredActivity.class));
    }
}
