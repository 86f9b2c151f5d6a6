package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private store for secrets (passcode hashes, api_token, usb_signing_key, lockout
 * counters), kept apart from the default preferences so settings screens and dumps never list
 * their values.
 */
public final class SecurePrefs {

    static final String FILE = "rds_secure";

    private SecurePrefs() {}

    /** The same store for every caller: Android keeps one instance per file name and process. */
    public static SharedPreferences get(Context ctx) {
        Context app = ctx.getApplicationContext();
        return (app != null ? app : ctx).getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
