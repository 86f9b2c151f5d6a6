package valdalor.rds;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TAPLOG v2 — validation, normalisation and capability logic.
 */
public final class InteractionV2 {

    private static final String TAG = "TAPLOG";

    /** Capability of the server as last read from a heartbeat reply. */
    public enum ServerCap {
        UNKNOWN,
        V1,
        V2
    }

    /** One validated outbound v2 message. */
    public static final class Msg {
        /** "tap","view","snap" or "act". */
        final String kind;
        final JSONObject body;
        final String key;

        /**
         * The parse methods always pass the same key that they put into the body under "c".
         */
        public Msg(String kind, JSONObject body, String key) {
            this.kind = kind;
            this.body = body;
            this.key = key;
        }
    }

    /** Valid message keys: url:<16 hex>, url:other or pdf:<id>. */
    private static final Pattern KEY = Pattern.compile(
        "^(url:[0-9a-f]{16}|url:other|pdf:[1-9][0-9]{0,9})$");

    /** Normalised URL length limit. */
    static final int MAX_URL_CHARS = 512;
    /** Per-message UTF-8 byte cap. */
    static final int MAX_MSG_BYTES = 4096;
    /** A message carries at most these many per-page aggregates. */
    static final int MAX_PAGES_PER_VIEW = 2000;
    /** Highest accepted page number. */
    static final int MAX_PAGE = 10000;
    /** Messages allowed per one-second rate window. */
    static final int MAX_MSGS_PER_SEC = 20;
    /** A dwell cannot exceed one day. */
    static final long MAX_DWELL_MS = 24L * 60 * 60 * 1000;
    /** Cap on the reported scroll count. */
    static final int MAX_SCROLLS = 10000;
    /** Per-minute rate caps for acts and views; longest video time in seconds. */
    static final int MAX_ACTS_PER_MIN = 60;
    static final int MAX_VIEWS_PER_MIN = 60;
    static final long MAX_ACT_SECONDS = 86400L;

    /** PDF key form. */
    private static final Pattern ACT_KEY = Pattern.compile("^pdf:[1-9][0-9]{0,9}$");
    /** Lower-case host name of a web, qr or video act. */
    private static final Pattern ACT_HOST = Pattern.compile(
        "^[a-z0-9](?:[a-z0-9.-]{0,251}[a-z0-9])?$");

    /** Path segment shapes treated as secrets. */
    private static final Pattern HEX16 = Pattern.compile("^[0-9a-fA-F]{16,}$");
    private static final Pattern UUID_RE = Pattern.compile(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    private static final Pattern DIGITS9 = Pattern.compile("^[0-9]{9,}$");
    private static final Pattern JWT = Pattern.compile(
        "^[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}$");
    private static final Pattern B64URL = Pattern.compile("^[A-Za-z0-9_-]+$");

    private static volatile ServerCap sCap = ServerCap.UNKNOWN;
    /** Whether this server asked for PDF acts (taplog_act reply flag). Starts
     *  false until a reply says otherwise. */
    private static volatile boolean sActs = false;
    /** Persisted act hint, consulted by acceptActs() while the capability is
     *  still unknown. */
    static final String PREF_ACT_HINT = "taplog_act_hint";
    private static volatile Runnable sCapListener;

    private InteractionV2() {}

    // --- capability ---------------------------------------------------------

    public static ServerCap serverCap() { return sCap; }
    /**
     * This is false while the capability is still UNKNOWN.
     */
    public static boolean sendV2() { return sCap == ServerCap.V2; }

    /** Whether PDF act events may be sent: this server takes them AND is v2. */
    public static boolean sendActs() { return sCap == ServerCap.V2 && sActs; }
    /** How long after the first server answer an UNKNOWN capability still
     *  holds views back. */
    static final long UNKNOWN_GRACE_MS = 15L * 60 * 1000;
    /** 0 until the first actual server answer of this process run. */
    private static volatile long sFirstAnswerMs = 0;
    /** Pure core of holdViewsForCapability(). */
    public static boolean holdViews(ServerCap cap, long firstAnswerMs, long nowMs) {
        if (cap != ServerCap.UNKNOWN) return false;
        // A capability that is still UNKNOWN holds views back until some server has answered, then
        // for 15 more minutes. For example, with a first answer at 100000 ms, a call at 999999 ms
        // still holds, and a call at 1000000 ms releases, because 900000 is not less than
        // UNKNOWN_GRACE_MS. A known capability never holds.
        return firstAnswerMs <= 0
            || nowMs - firstAnswerMs < UNKNOWN_GRACE_MS;
    }
    public static boolean holdViewsForCapability() {
        return holdViews(sCap, sFirstAnswerMs, SystemClock.elapsedRealtime());
    }

    /** Records that a server answer was actually received. */
    public static void noteServerAnswered() {
        if (sFirstAnswerMs <= 0) {
            // never 0 afterwards: 0 means "no answer yet"
            long now = SystemClock.elapsedRealtime();
            // elapsedRealtime() could in principle return 0, so 1 is stored in its place.
            sFirstAnswerMs = now > 0 ? now : 1;
        }
    }
    /** Persisted v2 hint, used while the capability is still unknown. */
    static final String PREF_V2_HINT = "taplog_v2_hint";

    /** Current capability estimate for routing: in-memory truth if known,
     *  otherwise the persisted hint from the last launch. */
    public static boolean collectEnabled(Context ctx) {
        ServerCap cap = sCap;
        if (cap == ServerCap.V2) return true;
        if (cap == ServerCap.V1) return false;
        return v2Hint(ctx);
    }
    private static boolean v2Hint(Context ctx) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(
                ctx.getApplicationContext()).getBoolean(PREF_V2_HINT, false);
        } catch (Throwable ignored) { return false; }
    }
    private static boolean actHint(Context ctx) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(
                ctx.getApplicationContext()).getBoolean(PREF_ACT_HINT, false);
        } catch (Throwable ignored) { return false; }
    }

    /** Reads the act offer from a heartbeat reply root: the server opts in by
     *  answering taplog_act:1. Missing or any other value → false. */
    public static boolean actsFromReply(JSONObject root) {
        Object v = root == null ? null : root.opt("taplog_act");
        // Any number equal to 1 counts, so 1 and 1.0 are both accepted. The string "1", 2 and true
        // all read as false.
        return v instanceof Number && ((Number) v).doubleValue() == 1;
    }

    /** Whether acts may be accepted: sendActs() once the capability is known,
     *  otherwise the persisted act hint. */
    public static boolean acceptActs(Context ctx) {
        // While the capability is unknown, only the persisted act hint decides. The v2 hint is not
        // consulted.
        return sCap != ServerCap.UNKNOWN ? sendActs() : actHint(ctx);
    }

    /** Reads the capability offer from a heartbeat reply root.
     *  taplog_v >= 2 → V2; any other value or its absence → V1. */
    public static ServerCap capFromReply(JSONObject root) {
        // The root must be non-null here. Unlike actsFromReply(), this method has no null guard of
        // its own.
        Object v = root.opt("taplog_v");
        // longValue() truncates fractions. So 2.5 reads as V2 and 1.9 reads as V1.
        if (v instanceof Number && ((Number) v).longValue() >= 2) return ServerCap.V2;
        if (v instanceof String) {
            try {
                // Surrounding blanks are trimmed, so " 3 " gives V2. A string like "2.0" fails to
                // parse and falls through to V1.
                if (Long.parseLong(((String) v).trim()) >= 2) return ServerCap.V2;
            } catch (NumberFormatException ignored) { /* treat as V1 */ }
        }
        return ServerCap.V1;
    }

    public static void setCapabilityListener(Runnable r) { sCapListener = r; }

    /** Identity-match removal: only the owner may clear the shared slot. */
    public static void clearCapabilityListener(Runnable r) {
        // Clearing by identity means an older owner cannot remove a listener that was registered
        // after it.
        if (sCapListener == r) sCapListener = null;
    }

    /** Records the capability and act flag of a heartbeat reply, persists both
     *  hints and fires the listener when the capability changes. */
    public static void noteHeartbeatReply(Context ctx, JSONObject root) {
        try {
            if (root == null) return;
            // A rejected signature says nothing about the schema: ignore it.
            if ("invalid signature".equals(root.optString("msg"))) return;
            ServerCap newCap = capFromReply(root);
            ServerCap oldCap = sCap;
            boolean acts = actsFromReply(root);
            if (acts != sActs) {
                AppLogger.i(TAG, "server takes PDF act events: " + acts);
            }
            sActs = acts;
            // The preference is written only when it differs from the stored value. apply()
            // commits asynchronously.
            if (acts != actHint(ctx)) {
                PreferenceManager.getDefaultSharedPreferences(
                    ctx.getApplicationContext()).edit()
                    .putBoolean(PREF_ACT_HINT, acts).apply();
            }
            // sCap is written only after sActs, and the listener runs after both. A listener that
            // calls sendActs() therefore already sees the act flag of this same reply.
            sCap = newCap;
            boolean hint = v2Hint(ctx);
            boolean isV2 = newCap == ServerCap.V2;
            if (hint != isV2) {
                PreferenceManager.getDefaultSharedPreferences(
                    ctx.getApplicationContext()).edit()
                    .putBoolean(PREF_V2_HINT, isV2).apply();
            }
            if (oldCap != newCap) {
                AppLogger.i(TAG, "server taplog capability: " + newCap);
                Runnable l = sCapListener;
                if (l != null) l.run();
            }
        } catch (Throwable t) {
            try {
                AppLogger.w(TAG, "taplog_v not read: " + t);
            } catch (Throwable ignored) {}
        }
    }

    // --- validation ---------------------------------------------------------

    /** Whole-string key check. */
    public static boolean validKey(String key) {
        return key != null && KEY.matcher(key).matches();
    }

    /**
     * Scheme and authority of a URL: everything before the first '/' after
     * "://", the whole string when there is none; null without "://".
     */
    public static String originOf(String url) {
        if (url == null) return null;
        int host = url.indexOf("://");
        // A "://" at index 0 means there is no scheme, so the result is null.
        if (host <= 0) return null;
        int slash = url.indexOf('/', host + 3);
        return slash < 0 ? url : url.substring(0, slash);
    }

    // --- URL normalisation ----------------------------------------------------

    /** The url-key: "url:" plus the first 8 bytes of the URL's SHA-1 in hex. */
    public static String urlKey(String normalizedUrl) {
        if (normalizedUrl == null) return null;
        try {
            byte[] d = MessageDigest.getInstance("SHA-1")
                .digest(normalizedUrl.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("url:");
            for (int i = 0; i < 8; i++) {
                // 8 bytes give exactly 16 lower-case hex digits. That is the shape KEY requires
                // after "url:", and upper-case digits would fail validKey().
                sb.append(String.format(Locale.US, "%02x", d[i]));
            }
            return sb.toString();
        } catch (Exception unused) {
            // If SHA-1 or UTF-8 is unavailable, the result is null. parseView() then rejects the
            // view, because key.equals(null) is false.
            return null;
        }
    }

    /**
     * Normalises an http(s) URL: lower-cases scheme and host, drops user info,
     * a default port, query and fragment, and redacts secret-looking path
     * segments; null when the URL cannot be parsed.
     */
    public static String normaliseUrl(String raw) {
        if (raw == null) return null;
        String src = raw.trim();
        int schemeEnd = src.indexOf("://");
        if (schemeEnd <= 0) return null;
        String scheme = src.substring(0, schemeEnd).toLowerCase(Locale.US);
        if (!scheme.equals("http") && !scheme.equals("https")) return null;

        String rest = src.substring(schemeEnd + 3);
        // authority ends at the first '/', '?' or '#'
        int authEnd = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '/' || c == '?' || c == '#') { authEnd = i; break; }
        }
        String authority = rest.substring(0, authEnd);
        String afterAuth = rest.substring(authEnd);

        // lastIndexOf is used so that user info containing '@' is removed completely.
        int at = authority.lastIndexOf('@');
        if (at >= 0) authority = authority.substring(at + 1);

        String host, portStr;
        // An IPv6 literal keeps its brackets. Anything after ']' other than a port is rejected.
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            if (close < 0) return null;
            host = authority.substring(0, close + 1);
            String afterHost = authority.substring(close + 1);
            if (afterHost.startsWith(":")) portStr = afterHost.substring(1);
            else if (afterHost.isEmpty()) portStr = "";
            else return null;
        } else {
            int colon = authority.lastIndexOf(':');
            if (colon >= 0) {
                host = authority.substring(0, colon);
                portStr = authority.substring(colon + 1);
            } else {
                host = authority; portStr = "";
            }
        }
        host = host.toLowerCase(Locale.US);
        if (host.isEmpty()) return null;

        String authOut = host;
        if (!portStr.isEmpty()) {
            // At most 5 digits, so parseInt cannot overflow. Leading zeros vanish: "0080" on http
            // is dropped as the default port, and "08080" is written back as 8080.
            if (!portStr.matches("[0-9]{1,5}")) return null;
            int port = Integer.parseInt(portStr);
            // strip default ports; any other port is written back as parsed
            boolean dflt = (scheme.equals("http") && port == 80)
                || (scheme.equals("https") && port == 443);
            if (!dflt) authOut = host + ":" + port;
        }
        // path only: stop at '?' or '#', redact secret-looking path segments
        int qEnd = afterAuth.length();
        for (int i = 0; i < afterAuth.length(); i++) {
            char c = afterAuth.charAt(i);
            if (c == '?' || c == '#') { qEnd = i; break; }
        }
        String path = afterAuth.substring(0, qEnd);
        if (path.isEmpty()) path = "/";
        String out = scheme + "://" + authOut + redactPath(path);
        // The result never exceeds MAX_URL_CHARS. Truncation may cut through the path.
        return out.length() > MAX_URL_CHARS ? out.substring(0, MAX_URL_CHARS) : out;
    }

    static final String TOKEN = ":token";

    /** Segments that look like secrets become ":token". */
    public static String redactPath(String path) {
        // The -1 limit keeps trailing empty segments, so a trailing '/' survives the rejoin.
        // seg[0] is the text before the first '/'. It is empty for paths from normaliseUrl() and
        // is never redacted.
        String[] seg = path.split("/", -1);
        for (int i = 1; i < seg.length; i++) {
            // segment 2 = token right after the kind (pdf/snapshot);
            // /menu/t/<token> keeps its marker at segment 2 and the token at 3
            if ((i == 2 && (seg[1].equals("pdf") || seg[1].equals("snapshot")))
                || (i == 3 && seg[1].equals("menu") && seg[2].equals("t"))) {
                // An empty segment in a token position is not forced to TOKEN. It falls through to
                // urlSecretSegment(), which returns false for empty input.
                if (!seg[i].isEmpty()) { seg[i] = TOKEN; continue; }
            }
            if (urlSecretSegment(seg[i])) seg[i] = TOKEN;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < seg.length; i++) {
            if (i > 0) sb.append('/');
            sb.append(seg[i]);
        }
        return sb.toString();
    }

    /** Whether a path segment looks like a secret: contains '@', 16+ hex, UUID,
        9+ digits, JWT shape, a 20+ char mixed-case base64url run with digits,
        or a 16+ char part with letters and 3+ digits. */
    public static boolean urlSecretSegment(String segment) {
        // Checks run on the decoded text, so an escaped "%40" counts as '@'.
        String s = percentDecode(segment);
        // An already redacted ":token" is left alone, so redacting the same path twice gives the
        // same result.
        if (s.isEmpty() || s.equals(TOKEN)) return false;
        if (s.indexOf('@') >= 0) return true;
        if (HEX16.matcher(s).matches()) return true;
        if (UUID_RE.matcher(s).matches()) return true;
        if (DIGITS9.matcher(s).matches()) return true;
        if (JWT.matcher(s).matches()) return true;
        if (s.length() >= 20 && B64URL.matcher(s).matches() && hasDigit(s)
            && !s.equals(s.toLowerCase(Locale.ROOT))
            && !s.equals(s.toUpperCase(Locale.ROOT))) return true;
        // Example: "abcdefghijklm123" is 16 characters with letters and 3 digits, so it is a
        // secret. "release-2.10.4" splits into short parts and is kept.
        for (String part : s.split("[-_.~]")) {
            if (part.length() >= 16 && hasLetter(part) && countDigits(part) >= 3) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasDigit(String s) { return countDigits(s) > 0; }
    private static int countDigits(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) >= '0' && s.charAt(i) <= '9') n++;
        return n;
    }
    private static boolean hasLetter(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) return true;
        }
        return false;
    }

    // --- message parsing ------------------------------------------------------

    /** Percent-decode as UTF-8; the input unchanged on any malformed escape. */
    public static String percentDecode(String s) {
        if (s.indexOf('%') < 0) return s;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%') {
                    // A '%' within the last two characters cannot form an escape, for example a
                    // trailing "%4".
                    if (i + 2 >= s.length()) return s;   // truncated escape → verbatim
                    int hi = Character.digit(s.charAt(i + 1), 16);
                    int lo = Character.digit(s.charAt(i + 2), 16);
                    if (hi < 0 || lo < 0) return s;       // malformed → verbatim
                    out.write((hi << 4) | lo);
                    i += 2;
                } else {
                    // Plain characters are re-encoded into the same byte buffer. Literal text and
                    // %-escapes are then decoded together as one UTF-8 sequence.
                    byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                    out.write(b, 0, b.length);
                }
            }
            CharsetDecoder dec = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
            // The strict decoder throws on bad byte sequences. So "%C3%A9" gives "é", while a lone
            // "%FF" leaves the input verbatim.
            return dec.decode(ByteBuffer.wrap(out.toByteArray())).toString();
        } catch (Exception unused) {
            return s; // invalid UTF-8 → verbatim
        }
    }

    /**
     * Non-string values, including numbers, count as missing. They are never coerced.
     */
    private static String str(JSONObject o, String k) {
        Object v = o.opt(k);
        return v instanceof String ? (String) v : null;
    }

    /** Number of an exact integer within [min,max], or fallback. */
    private static long longIn(JSONObject o, String k, long min, long max, long fallback) {
        Object v = o.opt(k);
        if (!(v instanceof Number)) return fallback;
        double d = ((Number) v).doubleValue();
        // Only whole numbers within range pass, so 3.0 is accepted and 3.5 gets the fallback.
        // Strings such as "3" are never numbers here.
        if (Double.isNaN(d) || Double.isInfinite(d) || d != Math.floor(d)
            || d < min || d > max) return fallback;
        return (long) d;
    }

    /** Fraction in [0,1], rounded to 4 decimals; NaN when missing or out of range. */
    private static double frac(JSONObject body, String key) {
        Object v = body.opt(key);
        if (!(v instanceof Number)) return Double.NaN;
        double d = ((Number) v).doubleValue();
        if (Double.isNaN(d) || d < 0 || d > 1) return Double.NaN;
        // Example: 0.123456 becomes 0.1235.
        return Math.round(d * 10000) / 10000.0;
    }

    /**
     * Validates one stored message. Returns null when it cannot be sent,
     * otherwise a normalised Msg.
     */
    public static Msg parseMessage(String text) {
        if (text == null) return null;
        try {
            // Reject oversized bodies before parsing.
            if (text.length() > MAX_MSG_BYTES) return null;
            if (text.getBytes(StandardCharsets.UTF_8).length > MAX_MSG_BYTES) return null;
            JSONObject o = new JSONObject(text);
            switch (o.optString("k", "")) {
                case "tap":  return parseTap(o);
                case "snap": return parseSnap(o);
                case "view": return parseView(o);
                case "act":  return parseAct(o);
                default:     return null;   // unknown kinds
            }
        } catch (Throwable ignored) {
            return null;                    // malformed body
        }
    }

    private static Msg parseAct(JSONObject o) throws JSONException {
        long t = longIn(o, "t", 1, Long.MAX_VALUE, -1);
        if (t < 0) return null;
        String key = str(o, "c");
        if (key == null || !ACT_KEY.matcher(key).matches()) return null;
        String a = str(o, "a");
        if (a == null) return null;
        boolean isGoto = a.equals("goto");
        boolean isNavOrVideo = a.equals("web") || a.equals("qr")
            || a.equals("video_open") || a.equals("video_close");
        if (!isGoto && !isNavOrVideo) return null;   // unknown act type
        long pg = longIn(o, "pg", 1, MAX_PAGE, -1);
        if (pg < 0) return null;
        JSONObject b = new JSONObject();
        b.put("t", t); b.put("c", key); b.put("a", a); b.put("pg", pg);
        if (isGoto) {
            long to = longIn(o, "to", 1, MAX_PAGE, -1);
            if (to < 0) return null;
            b.put("to", to);
        } else {
            // A valid host is required.
            String h = str(o, "h");
            // The host must already be lower case. Upper-case hosts are rejected, not lowered.
            if (h == null || h.length() > 253 || !ACT_HOST.matcher(h).matches()) return null;
            b.put("h", h);
        }
        if (a.equals("video_close")) {
            long s = longIn(o, "s", 0, MAX_ACT_SECONDS, -1);
            if (s < 0) return null;
            b.put("s", s);
            if (o.has("sp")) {
                long sp = longIn(o, "sp", 0, MAX_ACT_SECONDS, -1);
                // sp is optional, but when present it must lie in [0, s]. Otherwise the whole act
                // is dropped.
                if (sp < 0 || sp > s) return null;
                b.put("sp", sp);
            }
        }
        return new Msg("act", b, key);
    }

    private static Msg parseTap(JSONObject o) throws JSONException {
        long t = longIn(o, "t", 1, Long.MAX_VALUE, -1);
        if (t < 0) return null;
        String key = str(o, "c");
        if (!validKey(key)) return null;
        // KEY admits url:other, but taps, snaps and views refuse it. Only the pattern match is
        // shared.
        if ("url:other".equals(key)) return null;

        JSONObject b = new JSONObject();
        b.put("t", t);
        b.put("c", key);
        double cx = frac(o, "cx"), cy = frac(o, "cy");
        if (!Double.isNaN(cx) && !Double.isNaN(cy)) {
            b.put("cx", cx);
            b.put("cy", cy);
        }
        if (key.startsWith("pdf:")) {
            long pg = longIn(o, "pg", 1, MAX_PAGE, -1);
            // On a tap, a bad or missing page is left out and the tap is kept. An act, by
            // contrast, is dropped without a valid page.
            if (pg > 0) b.put("pg", pg);
        }
        Object dz = o.opt("dz");
        // intValue() truncates, so 1.7 also sets dz. 0, 2 or a string leave it out.
        if (dz instanceof Number && ((Number) dz).intValue() == 1) b.put("dz", 1);
        return new Msg("tap", b, key);
    }

    private static Msg parseSnap(JSONObject o) throws JSONException {
        String key = str(o, "c");
        if (!validKey(key)) return null;
        if ("url:other".equals(key)) return null;
        JSONObject b = new JSONObject();
        b.put("c", key);
        return new Msg("snap", b, key);
    }

    private static Msg parseView(JSONObject o) throws JSONException {
        long t = longIn(o, "t", 1, Long.MAX_VALUE, -1);
        if (t < 0) return null;
        String key = str(o, "c");
        if (!validKey(key)) return null;
        if ("url:other".equals(key)) return null;
        JSONObject b = new JSONObject();
        b.put("t", t);
        b.put("c", key);
        boolean isPdf = key.startsWith("pdf:");
        // A web view must carry a URL that normalises and matches its key.
        if (!isPdf) {
            String url = str(o, "u");
            // An overlong u is rejected before it is normalised. The key and the stored u are
            // both of the normalised URL.
            if (url == null || url.length() > MAX_URL_CHARS
                || (url = normaliseUrl(url)) == null
                || !key.equals(urlKey(url))) return null; // u must describe the key
            b.put("u", url);
        }
        long d = longIn(o, "d", 0, Long.MAX_VALUE, -1);
        // A zero, missing or invalid dwell drops the view. A dwell of 90000000 is capped to
        // 86400000.
        if (d <= 0) return null;
        d = Math.min(d, MAX_DWELL_MS);
        b.put("d", d);
        // An absent or malformed active time is left out; it never exceeds
        // the dwell.
        long active = longIn(o, "a", 0, Long.MAX_VALUE, -1);
        // The active time is clamped to the dwell after the dwell's own cap.
        if (active >= 0) b.put("a", Math.min(active, d));
        double sd = frac(o, "sd");
        b.put("sd", Double.isNaN(sd) ? 0.0 : sd);
        // A missing or invalid scroll count becomes 0.
        b.put("sc", Math.min(longIn(o, "sc", 0, Long.MAX_VALUE, 0), MAX_SCROLLS));
        // A missing or non-finite dh reads as 1; clamped to [1,20]
        Object dhv = o.opt("dh");
        double dh = dhv instanceof Number
            ? ((Number) dhv).doubleValue() : 1;
        if (Double.isNaN(dh) || Double.isInfinite(dh)) dh = 1;
        dh = Math.max(1, Math.min(20, dh));
        // Example: 25 becomes 20, 0.5 becomes 1, and 1.234 becomes 1.23.
        b.put("dh", Math.round(dh * 100) / 100.0);
        if (isPdf) {
            JSONArray pages = o.optJSONArray("pages");
            if (pages != null) {
                JSONArray out = new JSONArray();
                // Only kept entries count towards the limit, so bad entries never use up the 2000
                // slots.
                for (int i = 0; i < pages.length() && out.length() < MAX_PAGES_PER_VIEW; i++) {
                    JSONObject p = pages.optJSONObject(i);
                    if (p == null) continue;
                    long pg = longIn(p, "p", 1, MAX_PAGE, -1);
                    if (pg < 0) continue;     // bad entry dropped, view still good
                    JSONObject q = new JSONObject();
                    q.put("p", pg);
                    q.put("ms", Math.min(longIn(p, "ms", 0, Long.MAX_VALUE, 0), MAX_DWELL_MS));
                    q.put("taps", Math.min(longIn(p, "taps", 0, Long.MAX_VALUE, 0),
                        100000L));
                    out.put(q);
                }
                // When no entry survives, "pages" is left out rather than sent empty.
                if (out.length() > 0) b.put("pages", out);
            }
        }
        return new Msg("view", b, key);
    }

    // --- rate limiting ----------------------------------------------------------

    private static long sRateWindowMs = 0;
    private static int sRateCount = 0;
    private static long sViewWindowMs = 0;
    private static int sViewCount = 0;

    private static long sActWindowMs = 0;
    private static int sActCount = 0;
    public static synchronized boolean withinActRate(long nowMs) {
        // This is a fixed window, not a sliding one. Calls that are refused still count. A clock
        // that goes backwards starts a new window. Example: a window opened at 5000 refuses the
        // 61st call before 65000, and the call at 65000 starts a fresh count.
        if (sActWindowMs == 0 || nowMs - sActWindowMs >= 60000 || nowMs < sActWindowMs) {
            sActWindowMs = nowMs; sActCount = 0;
        }
        return ++sActCount <= MAX_ACTS_PER_MIN;
    }

    public static synchronized boolean withinRate(long nowMs) {
        // This uses the same scheme as the act window, with a one-second span and 20 calls.
        if (sRateWindowMs == 0 || nowMs - sRateWindowMs >= 1000 || nowMs < sRateWindowMs) {
            sRateWindowMs = nowMs; sRateCount = 0;
        }
        return ++sRateCount <= MAX_MSGS_PER_SEC;
    }

    public static synchronized boolean withinViewRate(long nowMs) {
        if (sViewWindowMs == 0 || nowMs - sViewWindowMs >= 60000 || nowMs < sViewWindowMs) {
            sViewWindowMs = nowMs; sViewCount = 0;
        }
        return ++sViewCount <= MAX_VIEWS_PER_MIN;
    }

    /** Test-only: clears the rate windows. */
    public static synchronized void resetRateForTest() {
        sRateWindowMs = 0; sRateCount = 0; sViewWindowMs = 0; sViewCount = 0;
        sActWindowMs = 0; sActCount = 0;
    }

    /** Test-only: force the capability state. */
    public static void setCapForTest(ServerCap c) { sCap = c; }
    public static void setActsForTest(boolean a) { sActs = a; }
}
