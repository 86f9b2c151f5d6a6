package valdalor.rds;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The "hide the navigation bar" toggle.
 *
 * Driven by its own signal:
 *   - carried in replies under {@link #REPLY_KEY} ("kiosk_hide_nav")
 *   - cached in the prefs under {@link #PREF_KEY}
 * A listener can be registered to react when the cached value changes.
 */
public final class KioskNavBar {

    public static final String PREF_KEY  = "kiosk_hide_nav";
    public static final String REPLY_KEY = "kiosk_hide_nav";

    private KioskNavBar() {}

    /**
     * Stores an explicit reply value in the cached preference and notifies
     * the listener when it changed.
     *
     * @return true if the stored value changed.
     */
    public static boolean apply(SharedPreferences prefs, Boolean value) {
        if (prefs == null || value == null) return false;
        // If the value is equal, nothing is written and the listener does not run.
        if (isHidden(prefs) == value) return false;
        // apply updates the in-memory value at once, so a listener reading isHidden already sees
        // the new value.
        prefs.edit().putBoolean(PREF_KEY, value).apply();
        // The volatile field is read once so a concurrent clearListener cannot null it between the
        // check and the run.
        Runnable l = sListener;
        if (l != null) {
            // A throwing listener is ignored; the value is still stored and true returned.
            try { l.run(); } catch (Throwable ignored) {}
        }
        return true;
    }

    /** Reads the explicit nav-bar value from a reply; null if absent or unparseable. */
    public static Boolean fromReply(JSONObject reply) {
        if (reply == null || !reply.has(REPLY_KEY) || reply.isNull(REPLY_KEY)) return null;
        return parse(reply.opt(REPLY_KEY));
    }

    private static volatile Runnable sListener;

    /** Sets a listener run after the stored value changes. */
    public static void setListener(Runnable listener) {
        sListener = listener;
    }

    /** Clears the listener if it matches. */
    public static void clearListener(Runnable listener) {
        // The compare is by reference, so an owner that has been replaced cannot clear the newer
        // listener.
        if (sListener == listener) sListener = null;
    }

    /** Current cached value. */
    public static boolean isHidden(SharedPreferences prefs) {
        return prefs != null && prefs.getBoolean(PREF_KEY, false);
    }

    /** Parses booleans, 1/0 numbers and "1"/"0"/"true"/"false" strings. */
    public static Boolean parse(Object raw) {
        if (raw instanceof Boolean) return (Boolean) raw;
        if (raw instanceof Number) {
            double d = ((Number) raw).doubleValue();
            // Values 1 and 1.0 give true and 0 gives false; any other number, such as 2 or 0.5,
            // gives null.
            if (d == 1) return true;
            if (d == 0) return false;
            return null;
        }
        if (raw instanceof String) {
            String s = ((String) raw).trim();
            if (s.equals("1") || s.equalsIgnoreCase("true"))  return true;
            // Other strings, such as "yes", fall through to null.
            if (s.equals("0") || s.equalsIgnoreCase("false")) return false;
        }
        return null;
    }
}
