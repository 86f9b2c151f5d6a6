package valdalor.rds;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Which page the kiosk should be on right now: the server page or the
 * offline copy, decided from the configured offline strategy and a cheap,
 * bounded reachability probe of the server.
 *
 * <p>Pure apart from {@link #probe}: no WebView, no handler, no clock.
 * Anything the probe throws means "not reachable", except the failures
 * {@link #reachableAfter} accepts as proof the host answered.
 */
final class KioskHomeRoute {

    /** Outcomes of a routing decision. */
    public enum Route { ONLINE, OFFLINE, PROBE, STAY }

    /** Offline strategy: use the offline copy only when the server is unreachable. */
    static final String FALLBACK_ONLY = "fallback_only";

    /** Offline strategy: use the offline copy whenever one is available. */
    static final String PREFER_OFFLINE = "prefer_offline";

    /** Connect and read timeout of one probe. */
    static final int PROBE_TIMEOUT_MS = 5_000;

    /** Minimum spacing between re-probes; see {@link #retryDue}. */
    static final long RETRY_EVERY_MS = 60 * 1000L;

    /** Quiet period after a navigation the system itself started. */
    static final long RETRY_QUIET_MS = RETRY_EVERY_MS;
    private KioskHomeRoute() {
        // Utility class with no instances.
    }

    /** Whether the server host is reachable at all. */
    public static boolean probe(String probeUrl, int timeoutMs) {
        HttpURLConnection connection = null;
        boolean reachable = false;
        try {
            connection = (HttpURLConnection) new URL(probeUrl).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Redirects are not followed, so a 3xx answers the probe itself and counts as
            // reachable.
            connection.setInstanceFollowRedirects(false);
            // Caches are bypassed so a stored response cannot stand for a live answer.
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            // A 4xx still proves the host answers; only a 5xx or a transport
            // failure counts as unreachable.
            reachable = reachableStatus(connection.getResponseCode());
        } catch (Throwable t) {
            // Timeouts, unknown hosts and refused connections land here and count as unreachable
            // unless reachableAfter accepts them.
            reachable = reachableAfter(t);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
        return reachable;
    }

    /**
     * These failures still show the host answered. Any other throwable, including a timeout, means
     * unreachable.
     */
    public static boolean reachableAfter(Throwable failure) {
        // A TLS failure means the host was reached.
        if (failure instanceof javax.net.ssl.SSLException) return true;
        // Android refuses cleartext traffic with this exception when the
        // network security config forbids it; treat it as reachable.
        if (failure instanceof java.net.UnknownServiceException) return true;
        return false;
    }

    public static boolean isFailingStatus(int httpStatus) {
        return httpStatus >= 500;
    }

    public static boolean reachableStatus(int httpStatus) {
        // Example: 404 is reachable and 503 is not; codes below 100 count as unreachable.
        return httpStatus >= 100 && httpStatus < 500;
    }

    /** Decides which page the display should be on. */
    public static Route decide(boolean offlineAvailable, String mode,
            boolean serverReachable, boolean probeWanted, boolean probeDone) {
        // Order matters: prefer_offline with a copy wins before any probe, and fallback_only
        // switches to the copy only while serverReachable is false.
        if (offlineAvailable && PREFER_OFFLINE.equals(mode)) return Route.OFFLINE;
        if (offlineAvailable && FALLBACK_ONLY.equals(mode) && !serverReachable) return Route.OFFLINE;
        // A probe is chosen only when one is wanted and none has finished yet; otherwise the route
        // is online.
        if (probeWanted && !probeDone) return Route.PROBE;
        return Route.ONLINE;
    }

    /** Route after a probe: ONLINE when reachable, OFFLINE when an offline copy
     *  exists under the fallback-only strategy, otherwise STAY. */
    public static Route afterProbe(boolean reachable, boolean offlineAvailable, String mode) {
        if (reachable) return Route.ONLINE;
        if (offlineAvailable && FALLBACK_ONLY.equals(mode)) return Route.OFFLINE;
        // An unreachable server under prefer_offline, or with no copy, keeps the current page.
        return Route.STAY;
    }

    /** Whether a failed online load may replace the page with the offline
     *  copy: only under the fallback-only strategy with an offline copy. */
    public static boolean fallBackOnError(boolean offlineAvailable, String mode,
            boolean loadFailed, boolean showingOffline) {
        // showingOffline prevents swapping in the offline copy again while it is already shown.
        return offlineAvailable && FALLBACK_ONLY.equals(mode) && loadFailed && !showingOffline;
    }

    /** Spaces the probes: due only when both conditions hold and the device
     *  has been idle for at least the larger of {@link #RETRY_EVERY_MS} and
     *  {@code idleThresholdMs}. */
    public static boolean retryDue(boolean offlineAvailable, boolean onFallback,
            long idleMs, long idleThresholdMs) {
        return offlineAvailable
                && onFallback
                && idleMs >= Math.max(RETRY_EVERY_MS, idleThresholdMs);
    }

    /** Compares two load targets for the same page, ignoring the query and
     *  the fragment. */
    public static boolean sameDocument(String a, String b) {
        if (a == null || b == null) return false;
        return strip(a).equals(strip(b));
    }

    private static String strip(String url) {
        int end = url.length();
        // The URL is cut at whichever of ? and # comes first: "p.html#a?b" and "p.html?x#y" both
        // become "p.html".
        int query = url.indexOf('?');
        if (query >= 0) end = Math.min(end, query);
        int hash = url.indexOf('#');
        if (hash >= 0) end = Math.min(end, hash);
        return url.substring(0, end);
    }
}
