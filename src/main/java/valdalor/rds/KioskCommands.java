package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Handles the server commands carried by the heartbeat response -
 * {@code clear_cache} and {@code go_home} - together with the signed
 * event sender used to acknowledge them.
 *
 * All members are static; there are no instances.
 */
public class KioskCommands {

    private static final String TAG = "KIOSKCMD";

    // Result of the last go_home command, persisted so a repeated command id
    // is re-acked without running the command again. See handleGoHome /
    // sendGoHomeAck.
    private static final String P_GO_HOME_ID = "go_home_last_cmd_id";
    private static final String P_GO_HOME_RESULT = "go_home_last_result";
    private static final String P_GO_HOME_DETAIL = "go_home_last_detail";
    // Cap on the free-text reason shipped in a cmd_ack `detail` field.
    static final int MAX_DETAIL = 120;

    private KioskCommands() {
        // Utility class - no instances.
    }

    /**
     * Entry point for a heartbeat response: runs a {@code clear_cache}
     * command if one is present, then a {@code go_home} command.
     */
    public static void handleHeartbeatResponse(Context context, JSONObject json) {
        // Without a context or a response nothing runs, not even go_home.
        if (context == null || json == null) return;
        // Failures in clear_cache are contained here so that go_home below still runs;
        // handleGoHome catches its own failures.
        try {
            String scope = extractClearCacheScope(json);
            if (scope != null) {
                AppLogger.i(TAG, "clear_cache command received: scope=" + scope);
                // The application context is passed on because the action may be posted to the
                // main thread and also reaches the background ack thread, so it can outlive the
                // caller.
                executeClearCache(context.getApplicationContext(), scope);
            }
        } catch (Throwable t) {
            AppLogger.e(TAG, "handleHeartbeatResponse failed: " + t.getMessage());
        }
        handleGoHome(context, json);
    }

    // =========================================================================
    // clear_cache
    // =========================================================================

    /** Runs the clear_cache action; see {@link #executeClearCache}. */
    public static void runClearCache(
        boolean wantsCache, Context ctx,
        boolean wantsCookies, String scope
    ) {
        runClearCacheBody(wantsCache, ctx, wantsCookies, scope);
    }

    /**
     * Clears the data categories named by {@code scope} ({@code cache},
     * {@code cookies} or {@code all}) on the main thread, running directly
     * when already on it.
     */
    public static void executeClearCache(Context ctx, String scope) {
        // scope must be non-null. A value other than cache, cookies or all sets neither flag, so
        // nothing is cleared but the ack is still sent with that scope.
        boolean wantsCache = scope.equals("cache") || scope.equals("all");
        boolean wantsCookies = scope.equals("cookies") || scope.equals("all");
        Runnable action = () -> runClearCache(wantsCache, ctx, wantsCookies, scope);
        // On the main thread the clear and its ack finish before this returns; from any other
        // thread this returns at once and the work runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Clear the requested data categories (cache and/or cookies + web storage)
     * and write a cmd_ack. The action runs on the main thread (WebView /
     * CookieManager contract). When no live WebView exists, the cache is
     * cleared through a temporary WebView that is destroyed afterwards.
     */
    private static void runClearCacheBody(
        boolean wantsCache,
        Context ctx,
        boolean wantsCookies,
        String scope
    ) {
        try {
            WebView liveWebView = KioskBrowserActivity.getLiveWebView();
            if (wantsCache) {
                WebView target = liveWebView;
                boolean temporary = false;
                // A throwaway WebView is built only when no live one exists, and only that one is
                // destroyed afterwards; the live one stays with its activity.
                if (liveWebView == null) {
                    try {
                        target = new WebView(ctx);
                        temporary = true;
                    } catch (Throwable ignored) {
                        // No WebView could be created; nothing to clear.
                    }
                }
                if (target != null) {
                    // true also deletes the disk cache files, not just the in-memory cache.
                    target.clearCache(true);
                    // Flush WebView history so back navigation can't serve stale pages.
                    target.clearHistory();
                    if (temporary) {
                        target.destroy();
                    }
                }
            }
            // cookies = session + persistent cookies + WebStorage (session/local
            // storage). The CookieManager is process-wide.
            if (wantsCookies) {
                android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
                // null means no completion callback; flush then writes the removal to persistent
                // storage.
                cm.removeAllCookies(null);
                cm.flush();
                android.webkit.WebStorage.getInstance().deleteAllData();
            }
            AppLogger.i(TAG, "clear_cache done (scope=" + scope + ", live=" + (liveWebView != null) + ")");
        } catch (Throwable t) {
            // Even if the clear itself failed the command was received and
            // processed - fall through to the ack. The failure is logged
            // locally for diagnosis.
            AppLogger.e(TAG, "clear_cache execution failed: " + t.getMessage());
        }
        // This sits outside the try so the ack goes out even when clearing threw.
        sendCommandAck(ctx, "clear_cache", scope);
    }

    /**
     * Reads the {@code clear_cache} directive from a heartbeat response.
     * Returns {@code cache}, {@code cookies} or {@code all}; any other value
     * that is not empty, {@code 0} or {@code false} means {@code all}.
     * Returns null when nothing should be cleared.
     */
    private static String extractClearCacheScope(JSONObject json) {
        // The command is read from the "commands" object, falling back to a
        // top-level key.
        JSONObject commands = json.optJSONObject("commands");
        String raw = null;
        if (commands != null) {
            // optString converts non-string values, so a JSON true arrives as "true" and a number
            // 1 as "1"; a missing key yields null.
            raw = commands.optString("clear_cache", null);
        }
        // An empty nested value also falls back to the top-level key.
        if (raw == null || raw.isEmpty()) {
            raw = json.optString("clear_cache", null);
        }
        if (raw == null) return null;
        // Example: " Cache " becomes "cache"; "TRUE" becomes "true", which maps to all below.
        String normalised = raw.trim().toLowerCase();
        if (normalised.isEmpty() || normalised.equals("0") || normalised.equals("false")) {
            return null;
        }
        if (normalised.equals("cache") || normalised.equals("cookies") || normalised.equals("all")) {
            return normalised;
        }
        // Any other value (1, true, yes, ...) clears everything.
        return "all";
    }

    // =========================================================================
    // go_home
    // =========================================================================

    /**
     * Handles a {@code go_home} command from a heartbeat response. A command
     * id that was already handled is re-acked with the persisted outcome;
     * a new one is run on the main thread.
     */
    public static void handleGoHome(Context context, JSONObject json) {
        try {
            // A missing or rejected id ends here without any ack.
            String cmdId = readGoHomeId(json);
            if (cmdId == null) return;
            Context app = context.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // Only the most recent id is remembered. The "" default can never match because
            // readGoHomeId never returns an empty id.
            if (cmdId.equals(prefs.getString(P_GO_HOME_ID, ""))) {
                // A stored id without a stored result re-acks as ok.
                String last = prefs.getString(P_GO_HOME_RESULT, GO_HOME_OK);
                AppLogger.i(TAG, "go_home " + cmdId + " already handled - re-acking " + last);
                sendGoHomeAck(app, cmdId, last, prefs.getString(P_GO_HOME_DETAIL, ""));
                return;
            }
            AppLogger.i(TAG, "go_home command received: id=" + cmdId);
            // prefs is handed on so runGoHomeBody can record the id together with its outcome.
            Runnable action = () -> runGoHome(app, prefs, cmdId);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run();
                return;
            }
            new Handler(Looper.getMainLooper()).post(action);
        } catch (Throwable t) {
            AppLogger.e(TAG, "go_home failed: " + t.getMessage());
        }
    }

    /** Runs the go_home command; see {@link #handleGoHome}. */
    public static void runGoHome(Context ctx, SharedPreferences prefs, String cmdId) {
        runGoHomeBody(prefs, cmdId, ctx);
    }

    /** Outcome: the command was carried out. */
    static final String GO_HOME_OK = "ok";
    /** Outcome: there is no home URL to go to. */
    static final String GO_HOME_NO_HOME_URL = "no_home_url";
    /** Outcome: the configured kiosk mode is not the web kiosk. */
    static final String GO_HOME_NOT_WEB_KIOSK = "not_web_kiosk";
    /** Outcome: the command could not be carried out. */
    static final String GO_HOME_ERROR = "error";

    /**
     * Runs the command on the main thread because
     * {@link KioskBrowserActivity#goHomeOnServerOrder} touches the WebView.
     * That call returns the result plus a detail, or {@code null} when no
     * kiosk browser is running - in which case the configured kiosk mode
     * decides the result. The result is persisted with the id, logged, and
     * acked to the server.
     */
    private static void runGoHomeBody(SharedPreferences prefs, String cmdId, Context ctx) {
        String result;
        String detail;
        try {
            // live holds two entries: the result at index 0 and the detail at index 1.
            String[] live = KioskBrowserActivity.goHomeOnServerOrder();
            if (live != null) {
                result = live[0];
                detail = live[1];
            } else {
                // No live kiosk. Distinguish a kiosk mode other than web from a
                // web kiosk that is not running.
                result = resultWithoutKiosk(prefs.getString("kiosk_mode", ""));
                // Only the error outcome carries a detail here; not_web_kiosk is acked without
                // one.
                detail = GO_HOME_ERROR.equals(result) ? "kiosk browser not running" : "";
            }
        } catch (Throwable t) {
            // The command was received; a throwable is acked as an error outcome.
            result = GO_HOME_ERROR;
            // Only the exception class name is sent, e.g. "exception IllegalStateException"; the
            // message is not included.
            detail = "exception " + t.getClass().getSimpleName();
        }
        // Cap (MAX_DETAIL characters) so an unusually long detail cannot make
        // the ack oversized.
        detail = capDetail(detail);
        // This is persisted before the ack so a repeat of this id re-acks the same result and
        // detail instead of running again. apply() updates the in-memory values at once and writes
        // to disk asynchronously.
        prefs.edit()
                .putString(P_GO_HOME_ID, cmdId)
                .putString(P_GO_HOME_RESULT, result)
                .putString(P_GO_HOME_DETAIL, detail)
                .apply();
        // detail is never null here because capDetail returns "" for null.
        AppLogger.i(TAG, "go_home " + cmdId + " -> " + result + (detail.isEmpty() ? "" : " (" + detail + ")"));
        sendGoHomeAck(ctx, cmdId, result, detail);
    }

    /**
     * Result when no kiosk browser is running: for the {@code "web"} kiosk
     * mode this is an error; any other mode has no web surface to drive.
     */
    public static String resultWithoutKiosk(String kioskModeSetting) {
        // This is an exact, case-sensitive match: null or "WEB" both give not_web_kiosk.
        return "web".equals(kioskModeSetting)
                ? GO_HOME_ERROR : GO_HOME_NOT_WEB_KIOSK;
    }

    /**
     * Builds the human-facing {@code detail} for the ack: the route the
     * kiosk takes, the home host and path, and a note when the kiosk is
     * hidden behind another screen.
     */
    public static String goHomeDetail(KioskHomeRoute.Route route, String homeUrl, boolean kioskVisible) {
        StringBuilder sb = new StringBuilder("route=");
        if (route == null) {
            sb.append("none");
        } else {
            // Locale.ROOT keeps the lowercase name independent of the device language.
            sb.append(route.name().toLowerCase(java.util.Locale.ROOT));
        }
        String target = hostPath(homeUrl);
        if (!target.isEmpty()) {
            sb.append(" home=").append(target);
        }
        if (!kioskVisible) sb.append(" (kiosk behind another screen)");
        return capDetail(sb.toString());
    }

    /**
     * Reduces a full URL to "host + path" with the query and fragment
     * stripped. A {@code file} URL without a host renders as
     * "offline copy". Unparseable input yields the empty string.
     */
    public static String hostPath(String url) {
        if (url == null || url.isEmpty()) return "";
        try {
            // The URL is trimmed first; input that still fails URI parsing, such as one with an
            // inner space, returns "" from the catch.
            java.net.URI uri = new java.net.URI(url.trim());
            String host = uri.getHost() == null ? "" : uri.getHost();
            // The raw path keeps percent-escapes as sent. An opaque URI such as about:blank has
            // neither host nor path and gives "".
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            if (host.isEmpty() && "file".equalsIgnoreCase(uri.getScheme())) {
                return "offline copy";
            }
            return host + path;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Longest accepted go_home command id. */
    static final int MAX_CMD_ID = 128;

    /**
     * Reads the {@code go_home} command id from a heartbeat response.
     * Only JSON string ids are accepted; null, empty, overlong (more than
     * {@link #MAX_CMD_ID} characters) or non-printable ids (spaces, control
     * characters or anything past U+007E) are rejected.
     */
    public static String readGoHomeId(JSONObject json) {
        if (json == null) return null;
        JSONObject commands = json.optJSONObject("commands");
        if (commands == null) return null;
        // The id is read only from the commands object; unlike clear_cache, there is no top-level
        // fallback.
        Object raw = commands.opt("go_home");
        // Strict: only String values are trusted.
        if (!(raw instanceof String)) return null;
        String id = ((String) raw).trim();
        // Length is checked after trimming: 128 characters pass, 129 do not.
        if (id.isEmpty() || id.length() > MAX_CMD_ID) return null;
        // Printable ASCII without spaces only.
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            // This rejects space and everything below it, DEL, and every non-ASCII character:
            // "ab-12" passes, while "a b" and "é1" do not.
            if (c <= 0x20 || c >= 0x7F) return null;
        }
        return id;
    }

    /**
     * Sends a go_home ack with the body
     * {@code {cmd, cmd_id, result[, detail]}}: the detail field is omitted
     * entirely when empty.
     */
    private static void sendGoHomeAck(Context ctx, String cmdId, String result, String detail) {
        // LinkedHashMap keeps insertion order, so the parameters are handed on in the order they
        // are put here.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("cmd", "go_home");
        params.put("cmd_id", cmdId);
        params.put("result", result);
        if (detail != null && !detail.isEmpty()) params.put("detail", detail);
        sendSignedEvent(ctx, "cmd_ack", params);
    }

    /** Sends a cmd_ack {@code {cmd, scope, at}} with the current time in seconds. */
    private static void sendCommandAck(Context ctx, String cmd, String scope) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("cmd", cmd);
        params.put("scope", scope);
        // This gives whole seconds since the epoch, truncated: 1999 ms gives 1.
        params.put("at", String.valueOf(System.currentTimeMillis() / 1000L));
        sendSignedEvent(ctx, "cmd_ack", params);
    }

    /**
     * Replaces control characters with spaces and truncates to
     * {@link #MAX_DETAIL} characters; {@code null} yields the empty string.
     */
    public static String capDetail(String reason) {
        if (reason == null) return "";
        int cap = MAX_DETAIL;
        StringBuilder clean = new StringBuilder(Math.min(reason.length(), cap));
        // The loop stops once cap characters are kept; the rest of reason is never read.
        for (int i = 0; i < reason.length() && clean.length() < cap; i++) {
            char c = reason.charAt(i);
            // Control characters become spaces rather than being dropped, so a tab or newline
            // still separates words. Characters above DEL are kept.
            clean.append(c < 0x20 || c == 0x7F ? ' ' : c);
        }
        return clean.toString();
    }

    // =========================================================================
    // Shared signed-event sender (cmd_ack).
    // =========================================================================

    /**
     * Builds a signed GET for {@code event} with the given extra parameters
     * and sends it to the device web service on a background thread.
     */
    public static void sendSignedEvent(Context ctx, String event, LinkedHashMap<String, String> params) {
        // Fire-and-forget: an ack must never block the caller on a slow network.
        String threadName = "rds-event-" + event;
        // One new thread is started per event; nothing waits on it or retries it.
        new Thread(new BackgroundDispatch(ctx, event, params), threadName).start();
    }

    static void postSignedEvent(Context ctx, String event, LinkedHashMap<String, String> params) {
        new BackgroundDispatch(ctx, event, params).run();
    }

    /**
     * Worker for {@link #sendSignedEvent}.
     */
    private static final class BackgroundDispatch implements Runnable {
        private final Context ctx;
        private final String event;
        private final LinkedHashMap<String, String> params;

        BackgroundDispatch(Context ctx, String event,
                           LinkedHashMap<String, String> params) {
            this.ctx = ctx;
            this.event = event;
            this.params = params;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                String usr = prefs.getString("usuari", "");
                String num = prefs.getString("num_serie", "");
                String url = prefs.getString("url", "");
                // If any of the three settings is empty, the event is dropped with a warning; it
                // is not queued.
                if (usr.isEmpty() || num.isEmpty() || url.isEmpty()) {
                    AppLogger.w(TAG, event + " skipped — credentials missing");
                    return;
                }
                String apiToken = HmacHelper.getOrCreateToken(ctx);
                long nowSeconds = System.currentTimeMillis() / 1000L;

                // Base parameters go in first; a key in params equal to one of them replaces its
                // value in the same position.
                LinkedHashMap<String, String> full = new LinkedHashMap<>();
                full.put("accio", event);
                full.put("usr", usr);
                full.put("ref", num);
                if (params != null) full.putAll(params);

                String target = HmacHelper.buildSignedUrlV2(
                    url + "suport/WebServiceTabletV2Android.php",
                    event,
                    num,
                    nowSeconds,
                    full,
                    "",
                    apiToken
                );

                conn = (HttpURLConnection) new URL(target).openConnection();
                // Signed events are GETs carrying the API token in a header.
                conn.setRequestProperty("X-RDS-Api-Token", apiToken);
                // The connection gets up to 15 s to connect and 20 s per read.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                conn.setRequestMethod("GET");

                // getResponseCode sends the request. Any status but 200 is only logged; there is
                // no retry.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    AppLogger.w(TAG, event + " HTTP " + code);
                } else {
                    AppLogger.i(TAG, event + " reported");
                }
            } catch (Throwable t) {
                // Catch Throwable so any failure on this worker thread is
                // logged rather than ending the thread uncaught.
                AppLogger.e(TAG, event + " report failed: " + t.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }
}
