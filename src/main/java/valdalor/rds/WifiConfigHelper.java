package valdalor.rds;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configures a WiFi network automatically, using these strategies:
 *
 * 1. Root via wpa_cli   — first attempt on Android 10+ (API 29), executed on a background thread.
 * 2. System entry points — Android 10+ when the root attempt fails: the
 *    ACTION_WIFI_ADD_NETWORKS dialog (API 30+) or a WifiNetworkSuggestion
 *    followed by opening the WiFi settings.
 * 3. WifiManager        — for Android < 10 (API 29).
 */
public class WifiConfigHelper {

    /**
     * Log tag passed to every AppLogger call in this class.
     */
    private static final String TAG = "WifiConfig";

    /**
     * Results from the root and system paths arrive on the main thread through post; the
     * pre-Android 10 path calls back on the caller's thread before configure returns.
     */
    public interface Callback {
        /** @param ssid the configured network name */
        void onSuccess(String ssid);
        /** @param error human-readable description of what went wrong */
        void onError(String error);
    }

    /** Configures [ssid] with [password] (empty string → open network). */
    public static void configure(
            Context context, String ssid, String password, Callback callback) {

        // Below API 29 only the WifiManager path runs, synchronously; root is never tried there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Android 10: legacy WifiManager API
            configureViaWifiManager(context, ssid, password, callback);
        } else {
            // Android 10+: try root first, fall back to the system entry points on any error
            Context appCtx = context.getApplicationContext();
            // The fallback runs later from the main looper, so it gets the application context
            // rather than the caller's context.
            configureViaRoot(ssid, password, new Callback() {
                @Override public void onSuccess(String s) { callback.onSuccess(s); }
                // Any root failure, "no-root" included, moves on to the system entry points; the
                // root error text is dropped and never reaches the caller.
                @Override public void onError(String e)   { configureViaSystem(appCtx, ssid, password, callback); }
            });
        }
    }

    // ── Strategy 1: root via wpa_cli ─────────────────────────────────────────

    private static void configureViaRoot(String ssid, String password, Callback callback) {
        // Runs the wpa_cli script on a background thread.
        new Thread(() -> runRootCommandOnWorker(ssid, password, callback)).start();
    }

    // ── Strategy 2: system entry points for Android 10+ ─────────────────────

    /**
     * Tries the system WiFi entry points from least to most intrusive:
     * <ol>
     *   <li>Settings.ACTION_WIFI_ADD_NETWORKS — dedicated dialog (API 30+)</li>
     *   <li>addNetworkSuggestions via WifiManager — last resort</li>
     * </ol>
     */
    private static void configureViaSystem(
            Context context, String ssid, String password, Callback callback) {

        // Entry 1: ACTION_WIFI_ADD_NETWORKS (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Success here only means the add-networks screen was started; onSuccess is posted
            // before the user confirms anything.
            try {
                SuggestionHelper.noOp();
                WifiNetworkSuggestion.Builder b = SuggestionHelper.newSuggestionBuilder().setSsid(ssid);
                // An empty password skips the passphrase step, so the suggestion describes an open
                // network.
                if (!password.isEmpty()) b.setWpa2Passphrase(password);
                WifiNetworkSuggestion suggestion = b.build();
                ArrayList<WifiNetworkSuggestion> list = new ArrayList<>();
                list.add(suggestion);
                Intent ai = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
                ai.putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, list);
                // Required because context may be the application context, which cannot start an
                // activity outside a new task.
                ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(ai);
                post(callback, ssid, null);
                return;
            } catch (Exception e) {
                // Any failure here, such as no activity handling the action, falls through to the
                // suggestion path instead of reporting an error.
                AppLogger.e(TAG, "ACTION_WIFI_ADD_NETWORKS failed: " + e.getMessage());
            }
        }

        // Entry 2: addNetworkSuggestions
        try {
            // This path also serves API 29, where the add-networks dialog is unavailable.
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                post(callback, null, "WiFi not available");
                return;
            }

            SuggestionHelper.noOp();
            WifiNetworkSuggestion.Builder builder =
                    SuggestionHelper.newSuggestionBuilder().setSsid(ssid);
            if (!password.isEmpty()) {
                builder.setWpa2Passphrase(password);
            }
            WifiNetworkSuggestion suggestion = builder.build();

            // Remove any previous suggestion for this SSID before re-adding
            SuggestionHelper.removeSuggestions(wm, Collections.singletonList(suggestion));

            // Any status other than success is reported with its number, for example "Suggestion
            // rejected (status 3)".
            int status = wm.addNetworkSuggestions(Collections.singletonList(suggestion));
            if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                // Suggestion accepted — open WiFi settings so user can pick manually
                Intent si = new Intent(Settings.ACTION_WIFI_SETTINGS);
                si.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(si);
                // Success means the suggestion was accepted and settings were opened, not that the
                // device has connected.
                post(callback, ssid, null);
            } else {
                post(callback, null, "Suggestion rejected (status " + status + ")");
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Suggestion fallback failed: " + e.getMessage());
            post(callback, null, e.getMessage());
        }
    }

    // ── Strategy 3: WifiManager for Android < 10 ────────────────────────────

    private static void configureViaWifiManager(
            Context context, String ssid, String password, Callback callback) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                callback.onError("WiFi not available");
                return;
            }
            // Wifi is switched on first so the network can be added and connected to in the same
            // call.
            if (!wm.isWifiEnabled()) wm.setWifiEnabled(true);

            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration expects the SSID in double quotes: MyNet is stored as "MyNet",
            // quotes included.
            config.SSID = "\"" + ssid + "\"";
            if (password.isEmpty()) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }

            // Remove any previously saved entry for this SSID
            List<WifiConfiguration> existing = wm.getConfiguredNetworks();
            if (existing != null) {
                for (WifiConfiguration wc : existing) {
                    // Matching uses the same quoted form, so a saved entry for this SSID is
                    // dropped before the new one is added, leaving no duplicates.
                    if (("\"" + ssid + "\"").equals(wc.SSID)) {
                        wm.removeNetwork(wc.networkId);
                    }
                }
            }

            // addNetwork returns -1 on failure; any other value is the id used below.
            int netId = wm.addNetwork(config);
            if (netId == -1) {
                callback.onError("Failed to add network");
                return;
            }
            // Disconnect, enable with attemptConnect set (which disables the other networks), then
            // reconnect, so the new network is the one joined.
            wm.disconnect();
            wm.enableNetwork(netId, true);
            wm.reconnect();
            // Reported after the connect request is issued, not after the device associates.
            callback.onSuccess(ssid);
        } catch (Exception e) {
            AppLogger.e(TAG, "WifiManager error: " + e.getMessage());
            callback.onError(e.getMessage());
        }
    }

    // ── Root command (runs on background thread) ─────────────────────────────

    static void runRootCommandOnWorker(
            String ssid, String password, Callback callback) {
        try {
            // Escape single quotes for shell embedding
            String safeSsid = ssid.replace("'", "'\\''");
            // Quote escaping for the shell: O'Brien becomes O'\''Brien, which closes the quote,
            // adds an escaped quote and reopens it.
            String safePass = password.replace("'", "'\\''");
            String keyMgmt  = password.isEmpty() ? "NONE" : "WPA-PSK";

            // add_network prints the new network id on its last line; tail -1 stores it in NID for
            // every later command. SSID and psk go inside shell single quotes so wpa_cli receives
            // them double-quoted.
            String script = "NID=$(wpa_cli add_network | tail -1)\n"
                    + "wpa_cli set_network $NID ssid '\"" + safeSsid + "\"'\n"
                    + (password.isEmpty()
                    ? ""
                    : "wpa_cli set_network $NID psk '\"" + safePass + "\"'\n")
                    + "wpa_cli set_network $NID key_mgmt " + keyMgmt + "\n"
                    + "wpa_cli enable_network $NID\n"
                    + "wpa_cli save_config\n"
                    + "wpa_cli reconnect\n";

            // When su cannot be started, exec throws IOException, which is reported as "no-root".
            Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", script});
            // Drain stdout so the process doesn't block on a full pipe buffer
            BufferedReader stdout = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            while (stdout.readLine() != null) { /* discard */ }
            // The script's exit status is that of its last command, wpa_cli reconnect.
            int code = p.waitFor();
            // Ends the process and closes its streams.
            p.destroy();
            AppLogger.i(TAG, "wpa_cli exit=" + code);
            if (code == 0) post(callback, ssid, null);
            else post(callback, null, "Root command failed (exit " + code + ")");
        } catch (IOException e) {
            AppLogger.i(TAG, "Root not available, falling back: " + e.getMessage());
            // configure ignores this text; it only marks this case for the caller's fallback.
            post(callback, null, "no-root");
        } catch (Exception e) {
            AppLogger.e(TAG, "Root WiFi error: " + e.getMessage());
            post(callback, null, e.getMessage());
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    static void deliverResultFor(String ssid, Callback callback, String error) {
        // A null ssid means failure; a null error, for example from an exception without a
        // message, becomes "Unknown error".
        if (ssid != null) callback.onSuccess(ssid);
        else              callback.onError(error != null ? error : "Unknown error");
    }

    /** Delivers the result on the main thread: success when [ssid] is non-null, else [error]. */
    private static void post(Callback callback, String ssid, String error) {
        // Even a caller already on the main thread gets its callback on a later loop pass, never
        // inline.
        new Handler(Looper.getMainLooper()).post(() -> deliverResultFor(ssid, callback, error));
    }
}
