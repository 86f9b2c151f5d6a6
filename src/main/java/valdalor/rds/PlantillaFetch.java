package valdalor.rds;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The default {@link PlantillaLoad.Fetcher}: a small synchronous HTTP GET over
 * {@link HttpURLConnection}. Hard time + size limits keep a single fetch from
 * hanging its thread or exhausting memory.
 *
 * It captures the {@code Content-Type} (and an optional {@code charset}) plus a
 * fixed set of response headers.
 */
final class PlantillaFetch implements PlantillaLoad.Fetcher {

    /** Bounded connect + total wall-clock budget per fetch. */
    static final int CONNECT_MS = 10_000;
    /**
     * READ_MS bounds each read call. TOTAL_MS bounds the whole fetch and is checked in the body
     * loop.
     */
    static final int READ_MS = 10_000;
    static final long TOTAL_MS = 20_000;
    /** Hard cap on bytes read per resource so a hostile server can't exhaust memory. */
    static final int MAX_BODY = 8 * 1024 * 1024;

    @Override public Result get(String url, Map<String, String> headers) {
        HttpURLConnection c = null;
        InputStream in = null;
        final long started = System.currentTimeMillis();
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("GET");
            // Redirects are not followed. A 3xx comes back as its own status, and ok() is false
            // for it.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(CONNECT_MS);
            c.setReadTimeout(READ_MS);
            if (headers != null) {
                // Only the SEND_HEADERS names are forwarded, looked up case-insensitively. Empty
                // values are dropped.
                for (String h : SEND_HEADERS) {
                    String v = header(headers, h);
                    if (v != null && !v.isEmpty()) c.setRequestProperty(h, v);
                }
            }
            // This call performs the connect and request, so a failure here ends in the outer
            // catch.
            final int status = c.getResponseCode();
            String[] mc = splitContentType(c.getContentType());

            Map<String, String> captured = new LinkedHashMap<>();
            for (String h : KEEP_HEADERS) {
                String v = c.getHeaderField(h);
                if (v != null) captured.put(h, v);
            }

            byte[] body;
            try {
                in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            } catch (Exception e) {
                in = null;
            }
            if (in == null) {
                body = new byte[0];
            } else {
                try {
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(8192);
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        // The cap is checked after each chunk, so up to MAX_BODY + 8192 bytes may
                        // be held before failing.
                        if (out.size() > MAX_BODY) return Result.failed("too large");
                        // The clock runs from before the connect, so it covers connect, headers
                        // and body. It is checked only between reads, so a stalled read can add up
                        // to READ_MS.
                        if (System.currentTimeMillis() - started > TOTAL_MS) return Result.failed("too slow");
                    }
                    body = out.toByteArray();
                } finally {
                    try { in.close(); } catch (Exception ignore) { }
                }
            }
            // An empty error string marks success.
            return new Result(status, mc[0], mc[1], captured, body, "");
        } catch (Throwable t) {
            // Only the exception's simple class name is kept; its message is dropped.
            return Result.failed(t.getClass().getSimpleName());
        } finally {
            if (c != null) {
                try { c.disconnect(); } catch (Throwable ignore) { }
            }
        }
    }

    /** Response headers kept with a fetched resource. */
    static final String[] KEEP_HEADERS = new String[] {
            "Content-Security-Policy", "Referrer-Policy", "X-Content-Type-Options"
    };
    /** Caller-supplied request headers forwarded upstream. */
    static final String[] SEND_HEADERS = new String[] { "User-Agent", "Accept", "Accept-Language" };

    /** Case-insensitive header lookup on the caller map. */
    public static String header(Map<String, String> headers, String name) {
        if (headers == null) return null;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // The first case-insensitive match in map iteration order wins. Null keys are skipped.
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    /**
     * Split {@code type/sub; charset=x} into {mime, charset}. {@code charset} is the
     * raw (case-preserved) directive value, empty when absent.
     */
    public static String[] splitContentType(String contentType) {
        if (contentType == null) return new String[] {"", ""};
        String mime = contentType;
        String charset = "";
        int semi = contentType.indexOf(';');
        if (semi >= 0) {
            mime = contentType.substring(0, semi);
            String rest = contentType.substring(semi + 1);
            for (String part : rest.split(";")) {
                String p = part.trim();
                // The directive name is case-insensitive, the last charset wins, and quotes are
                // stripped. Example: Text/HTML; Charset="UTF-8" gives {"text/html", "UTF-8"}.
                if (p.toLowerCase(java.util.Locale.ROOT).startsWith("charset=")) {
                    charset = p.substring("charset=".length()).trim().replace("\"", "");
                }
            }
        }
        return new String[] {mime.trim().toLowerCase(java.util.Locale.ROOT), charset};
    }

    /** One fetch outcome; a failed fetch has status -1 and a non-empty {@code error}. */
    public static final class Result {
        final int status;
        final String mime;
        final String encoding;
        final Map<String, String> headers;
        final byte[] body;
        final String error;

        public Result(int status, String mime, String encoding, Map<String, String> headers,
                      byte[] body, String error) {
            this.status = status;
            this.mime = mime == null ? "" : mime;
            this.encoding = encoding == null ? "" : encoding;
            this.headers = headers == null ? new LinkedHashMap<String, String>() : headers;
            this.body = body == null ? new byte[0] : body;
            this.error = error == null ? "" : error;
        }

        public static Result failed(String error) {
            // Status -1 keeps ok() false.
            return new Result(-1, "", "", null, null, error);
        }

        /**
         * Only exactly 200 is ok; 204 and 206 are not.
         */
        public boolean ok() { return status == HttpURLConnection.HTTP_OK; }
    }
}
