package valdalor.rds;

import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

import java.util.List;

/**
 * Static wrappers around the API 29+ Wi-Fi network suggestion calls.
 */
public abstract class SuggestionHelper {

    /** Intentionally empty. */
    public static void noOp() {
    }

    /** Removes the given network suggestions through the Wi-Fi manager. */
    public static void removeSuggestions(WifiManager wm, List list) {
        // Network suggestions exist only from API 29, so both calls here must run behind an SDK
        // level check.
        wm.removeNetworkSuggestions(list);
    }

    /** Creates a new {@link WifiNetworkSuggestion.Builder}. */
    public static WifiNetworkSuggestion.Builder newSuggestionBuilder() {
        return new WifiNetworkSuggestion.Builder();
    }
}
