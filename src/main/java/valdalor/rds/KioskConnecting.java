package valdalor.rds;

/**
 * Pure, side-effect-free helpers behind the pre-online "Connecting..." splash
 * on the kiosk WebView: the splash document and the predicates deciding
 * when the splash ends, when it releases the cover and when to retry.
 */
final class KioskConnecting {

    /** Network settle delay in milliseconds. */
    static final long NETWORK_SETTLE_MS = 2000L;

    /** Short retry interval; see {@link #retryEveryMs}. */
    static final long RETRY_MS = 10 * 1000L;

    /** URL of the splash document. */
    static final String DOC_URL = "about:blank";

    private KioskConnecting() {
        // Utility class with no instances.
    }

    /**
     * Escapes HTML metacharacters before {@link #html} interpolates the text
     * into a document. {@code null} yields the empty string.
     */
    public static String escape(String text) {
        // Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
        if (text == null) return "";
        // The +8 is only a starting size; the builder grows as entities are added.
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':  out.append("&amp;");  break;
                case '<':  out.append("&lt;");   break;
                case '>':  out.append("&gt;");   break;
                case '"':  out.append("&quot;"); break;
                case '\'': out.append("&#39;");  break; // safe in both attr and text
                default:   out.append(c);        break;
            }
        }
        return out.toString();
    }

    /**
     * The static splash document showing {@code message}. Text is escaped
     * (see {@link #escape}) before being inlined, so the only tags in the
     * output are the splash's own markup.
     */
    public static String html(String message) {
        // message is the only variable part and always passes through escape.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>html,body{margin:0;height:100%;background:#000;color:#9aa0a6;"
                + "font-family:sans-serif;}body{display:flex;align-items:center;"
                + "justify-content:center;text-align:center;}"
                + "p{margin:0 1em;font-size:1.25em;}</style></head>"
                + "<body><p>" + escape(message) + "</p></body></html>";
    }

    /**
     * Whether the connecting splash ends: only when the load is not our own
     * blank document and had no error, and an own navigation followed the
     * last error.
     */
    public static boolean endsConnecting(boolean ourBlank,
                                         boolean errorThisLoad, boolean ownNavSinceError) {
        return !ourBlank && !errorThisLoad && ownNavSinceError;
    }

    /**
     * Whether the splash releases its cover: never when this load had an
     * error, otherwise when any of the other conditions holds.
     */
    public static boolean releasesCover(boolean ourBlank, boolean operatorLoad,
                                        boolean errorThisLoad, boolean ownNavSinceError) {
        // An error in this load vetoes the release.
        return !errorThisLoad
                && (ourBlank || operatorLoad || ownNavSinceError);
    }

    /**
     * Whether the next reachability probe may run: never while not
     * resumed, always while connecting, otherwise on a fallback after the
     * idle time, per {@link KioskHomeRoute#retryDue}.
     */
    public static boolean retryDue(boolean resumed, boolean connecting, boolean onFallback,
                                   long idleMs, long idleThresholdMs) {
        if (!resumed) return false;
        if (connecting) return true;
        // Passing true for offlineAvailable leaves the decision to onFallback and the idle
        // time; a page not on the fallback is probed only while connecting.
        return KioskHomeRoute.retryDue(true, onFallback, idleMs, idleThresholdMs);
    }

    /**
     * How often the watcher re-probes: {@link #RETRY_MS} when the target can
     * be loaded locally, {@link KioskHomeRoute#RETRY_EVERY_MS} otherwise.
     */
    public static long retryEveryMs(boolean locallyLoadable) {
        return locallyLoadable ? RETRY_MS : KioskHomeRoute.RETRY_EVERY_MS;
    }
}
