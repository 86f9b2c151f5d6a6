package valdalor.rds;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The "RdsAgent" page bridge through a web message listener, which the
 * WebView itself injects only into the kiosk's own origins (the home URL's
 * origin, and the trusted hosts and their subdomains over https). A page asks
 * to hold the screen awake with {@code RdsAgent.postMessage("120")} (seconds)
 * and ends the hold with {@code RdsAgent.postMessage("release")}.
 *
 * Where the WebView has no listener support, install returns false and the
 * activity adds its own interface for the same origins (isOwnHost).
 */
final class KioskAwakeBridge {

    /** Gets -1 to end the hold, otherwise the seconds to hold. */
    interface HoldRequest {
        void onHoldRequest(long seconds);
    }

    private KioskAwakeBridge() {}

    /** True for a page of the home URL's origin, or https on a trusted host or its subdomain. */
    public static boolean isOwnHost(String url, String homeUrl, String[] trustedHosts) {
        String[] page = origin(url);
        if (page == null) return false;
        String[] home = origin(homeUrl);
        if (home != null && page[0].equals(home[0]) && page[1].equals(home[1]) && page[2].equals(home[2])) {
            return true;
        }
        if (!"https".equals(page[0]) || trustedHosts == null) return false;
        for (String h : trustedHosts) {
            String t = h.toLowerCase(Locale.ROOT);
            if (page[1].equals(t) || page[1].endsWith("." + t)) return true;
        }
        return false;
    }

    /** Installs the listener; false where the WebView cannot, and nothing was installed. */
    public static boolean install(WebView webView, String homeUrl, String[] trustedHosts,
                                  HoldRequest callback, String tag) {
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false;
            Set<String> rules = new LinkedHashSet<>();
            String[] home = origin(homeUrl);
            if (home != null) {
                boolean defaultPort = home[2].equals("http".equals(home[0]) ? "80" : "443");
                rules.add(home[0] + "://" + home[1] + (defaultPort ? "" : ":" + home[2]));
            }
            if (trustedHosts != null) {
                for (String h : trustedHosts) {
                    rules.add("https://" + h);
                    rules.add("https://*." + h);
                }
            }
            if (rules.isEmpty()) return false;
            WebViewCompat.addWebMessageListener(webView, "RdsAgent", rules,
                    (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                        Long seconds = holdSeconds(message.getData());
                        if (seconds != null) callback.onHoldRequest(seconds);
                    });
            AppLogger.i(tag, "RdsAgent bridge via web message listener for " + rules);
            return true;
        } catch (Throwable t) {
            AppLogger.w(tag, "web message listener not installed: " + t);
            return false;
        }
    }

    // "release" or "-1" gives -1, a whole number of seconds gives itself, anything else null.
    private static Long holdSeconds(String data) {
        if (data == null) return null;
        String s = data.trim();
        if (s.equalsIgnoreCase("release")) return -1L;
        return s.matches("-?\\d{1,9}") ? Long.parseLong(s) : null;
    }

    // {scheme, host, port} lower-cased for an http(s) URL, else null.
    private static String[] origin(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            URI u = new URI(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) return null;
            if (u.getHost() == null) return null;
            int port = u.getPort() != -1 ? u.getPort() : (scheme.equals("http") ? 80 : 443);
            return new String[] {scheme, u.getHost().toLowerCase(Locale.ROOT), String.valueOf(port)};
        } catch (Exception e) {
            return null;
        }
    }
}
