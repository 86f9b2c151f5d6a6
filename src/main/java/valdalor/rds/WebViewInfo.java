/*
 * Finds the major Chromium version of the system WebView and caches it in a static field. On API
 * 26+ the WebView package's versionName is parsed first. The default user agent's "Chrome/N" token
 * is the fallback, and -1 is returned when both fail. isOutdated, logOnce and majorAsParam all go
 * through chromeMajor, so the first result, even -1, is reused by every later call.
 */
package valdalor.rds;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebViewInfo {
    private static final String TAG = "WEBVIEW";
    public static final int MIN_MODERN_CHROME = 80;
    /**
     * Null until the first probe; a failed probe is cached as -1, so it is never retried.
     */
    private static Integer cachedMajor;
    private WebViewInfo() {
    }

    public static int chromeMajor(Context ctx) {
        if (cachedMajor != null) return cachedMajor;
        int major = -1;
        try {
            // getCurrentWebViewPackage exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo webView = WebView.getCurrentWebViewPackage();
                String version = (webView != null) ? webView.versionName : null;
                if (version != null) major = parseMajor(version);
            }
            // The fallback needs a Context; with null on older APIs the result stays -1 and is
            // cached.
            if (major < 0 && ctx != null) {
                String userAgent = WebSettings.getDefaultUserAgent(ctx);
                if (userAgent == null) userAgent = "";
                // For example, a user agent containing "Chrome/74.0.3729.186" yields 74.
                Matcher matcher = Pattern.compile("Chrome/(\\d+)").matcher(userAgent);
                if (matcher.find()) major = Integer.parseInt(matcher.group(1));
            }
        } catch (Throwable unavailable) {
            AppLogger.w(TAG, "version probe failed: " + unavailable.getMessage());
        }
        cachedMajor = major;
        return major;
    }

    public static boolean isOutdated(Context ctx) {
        int major = chromeMajor(ctx);
        // Unknown (-1) is not counted as outdated: 74 gives true, 80 gives false.
        return major > 0 && major < MIN_MODERN_CHROME;
    }

    public static void logOnce(Context ctx) {
        int major = chromeMajor(ctx);
        if (major < 0) {
            AppLogger.w(TAG, "WebView engine version could not be determined");
        } else if (major < MIN_MODERN_CHROME) {
            AppLogger.w(TAG, "WebView Chromium " + major + " is older than the "
                    + MIN_MODERN_CHROME + " needed for modern pages — JS-heavy sites (maps, dashboards)"
                    + " may not render on this device");
        } else {
            AppLogger.i(TAG, "WebView Chromium " + major);
        }
    }

    /** The major version as a parameter value, "" when unknown. */
    public static String majorAsParam(Context ctx) {
        int major = chromeMajor(ctx);
        if (major > 0) return String.valueOf(major);
        return "";
    }

    private static int parseMajor(String versionName) {
        try {
            // For example, "83.0.4103.106" gives 83, and a name without leading digits gives -1.
            Matcher matcher = Pattern.compile("^(\\d+)").matcher(versionName.trim());
            if (matcher.find()) return Integer.parseInt(matcher.group(1));
        } catch (Throwable ignored) {
        }
        return -1;
    }
}
