package valdalor.rds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure predicates + JSON extraction for {@code tipus:"plantilla"} playlist items.
 * Kept free of Android and instance state so item classification lives in ONE place.
 *
 * A plantilla item is a web template shown for a bounded duration:
 * {@code {id, tipus:"plantilla", temps, url, stamp?}}.
 */
final class PlantillaItems {

    /** Capability token this player advertises. */
    static final String CAP = "plantilla1";
    /** Manifest parameter carrying the player's capabilities. */
    static final String CAPS_PARAM = "caps";

    /**
     * Matched exactly and case-sensitively.
     */
    static final String TIPUS = "plantilla";
    /** Internal-token prefix for a plantilla item. */
    static final String TOKEN_PREFIX = "plantilla:";

    /** Lower bound on a plantilla's {@code temps}, in seconds. */
    static final int TEMPS_MIN = 3;
    /** Upper cap on {@code temps} (an hour). */
    static final int TEMPS_MAX = 3600;
    /**
     * Used when temps is missing, non-numeric or <= 0.
     */
    static final int TEMPS_DEFAULT = 30;

    /** Shape of a plantilla {@code id} (an opaque, path-safe token). */
    private static final Pattern ID = Pattern.compile("[0-9A-Za-z_-]{1,32}");
    /** A {@code "url":"…"} value in a text, for redaction in logs. */
    private static final Pattern URL_VALUE =
            Pattern.compile("(\"url\"\\s*:\\s*\")((?:[^\"\\\\]|\\\\.)*)(\")");

    /** What an item is. */
    static final int KIND_MEDIA = 0;     // video / image (or no tipus)
    static final int KIND_PLANTILLA = 1; // a valid plantilla item
    static final int KIND_SKIP = 2;      // invalid plantilla or unknown tipus

    /** {@code temps} as an int, defaulted when missing and clamped to the allowed range. */
    public static int clampTemps(Object raw) {
        int t;
        if (raw instanceof Number) {
            // intValue truncates, so 12.9 becomes 12.
            t = ((Number) raw).intValue();
        } else if (raw instanceof String) {
            // "12.9" becomes 12. An unparsable string becomes 0 and then the default.
            try { t = (int) Double.parseDouble(((String) raw).trim()); } catch (NumberFormatException e) { t = 0; }
        } else {
            t = 0;
        }
        // Examples: 0 or -5 gives 30, 2 gives 3, 7200 gives 3600.
        if (t <= 0) t = TEMPS_DEFAULT;
        return Math.max(TEMPS_MIN, Math.min(TEMPS_MAX, t));
    }

    /** How many plantilla items an array carries. */
    public static int countPlantilles(JSONArray arr) {
        if (arr == null) return 0;
        int n = 0;
        for (int i = 0; i < arr.length(); i++) {
            if (kindOf(arr.optJSONObject(i)) == KIND_PLANTILLA) n++;
        }
        return n;
    }

    public static boolean isToken(String internal) {
        return internal != null && internal.startsWith(TOKEN_PREFIX);
    }

    /**
     * True when {@code url} is an absolute http(s) URL fit for a plantilla source.
     * Rejects other schemes and any control/whitespace char, and enforces a length cap.
     */
    public static boolean isHttpUrl(String url) {
        if (url == null || url.length() > 2048) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        if (!(lower.startsWith("https://") || lower.startsWith("http://"))) return false;
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Rejects space, control chars and DEL. Non-ASCII characters pass.
            if (c <= 0x20 || c == 0x7F) return false;
        }
        // Must carry something after the scheme separator (host at minimum).
        int sep = url.indexOf("://") + 3;
        return sep < url.length() && url.charAt(sep) != '/';
    }

    /**
     * Classify a playlist entry. A {@code tipus:"plantilla"} item with a syntactically
     * invalid {@code id}/{@code url} falls through to {@link #KIND_SKIP} rather than
     * {@link #KIND_MEDIA}. The check is purely syntactic.
     */
    public static int kindOf(JSONObject item) {
        if (item == null) return KIND_SKIP;
        // A JSON null tipus counts as absent, which means media.
        String tipus = item.isNull("tipus") ? "" : item.optString("tipus", "");
        // Case-sensitive: "Video" falls to KIND_SKIP.
        if (tipus.isEmpty() || "video".equals(tipus) || "imatge".equals(tipus)) return KIND_MEDIA;
        if (TIPUS.equals(tipus) && parse(item) != null) return KIND_PLANTILLA;
        return KIND_SKIP; // plantilla-without-url/id, or unknown -> skipped
    }

    /** The media-only subset of a playlist (plantilla and skipped items removed). */
    public static JSONArray mediaOnly(JSONArray full) {
        JSONArray out = new JSONArray();
        if (full == null) return out;
        for (int i = 0; i < full.length(); i++) {
            JSONObject it = full.optJSONObject(i);
            if (kindOf(it) == KIND_MEDIA) out.put(it);
        }
        return out;
    }

    /** Parse a {@code tipus:"plantilla"} item, or null when it is malformed. */
    public static Item parse(JSONObject item) {
        if (item == null || !TIPUS.equals(item.optString("tipus", ""))) return null;
        // A JSON null id becomes "", which fails the pattern. The id is trimmed before matching.
        String id = item.isNull("id") ? "" : item.optString("id", "").trim();
        if (!ID.matcher(id).matches()) return null; // id is an opaque slug: [0-9A-Za-z_-]{1,32}
        String url = item.isNull("url") ? "" : item.optString("url", "").trim();
        if (!isHttpUrl(url)) return null;
        long idNum = 0;
        // "007" gives 7, "-5" gives -5, and a non-numeric "A7" leaves 0.
        try { idNum = Long.parseLong(id); } catch (NumberFormatException ignore) { }
        int temps = clampTemps(item.opt("temps"));
        String stamp = item.isNull("stamp") ? "" : item.optString("stamp", "");
        // Offline serve cap in hours; 0 = none. Negative values count as 0.
        int offlineMaxH = Math.max(0, item.optInt("offline_max_h", 0));
        return new Item(id, idNum, temps, url, stamp, offlineMaxH);
    }

    /**
     * The playable subset of a playlist: media plus VALID plantilla items. A plantilla
     * item with a syntactically invalid url/id is dropped here.
     */
    public static JSONArray playable(JSONArray full) {
        JSONArray out = new JSONArray();
        if (full == null) return out;
        for (int i = 0; i < full.length(); i++) {
            JSONObject it = full.optJSONObject(i);
            // Media and valid plantilla items are kept in their original order.
            if (kindOf(it) != KIND_SKIP) out.put(it);
        }
        return out;
    }

    /** One plantilla item, enforced-valid by {@link #parse}. */
    public static final class Item {
        final String id;     // canonical id text
        final long idNum;    // numeric id (0 when non-numeric)
        final int temps;     // seconds the player shows the app
        final String url;    // the app's origin URL
        final String stamp;  // upstream validator (empty if absent)
        final int offlineMaxH; // offline serve cap in hours; 0 = no cap

        public Item(String id, long idNum, int temps, String url, String stamp, int offlineMaxH) {
            this.id = id; this.idNum = idNum; this.temps = temps; this.url = url; this.stamp = stamp;
            this.offlineMaxH = offlineMaxH;
        }

        /** The on-screen label ("plantilla A7"). */
        public String label() { return "plantilla " + id; }

        /** The bare per-item play key ({@code plantilla-<id>}). */
        public String playFile() { return "plantilla-" + id; }

        /** The internal token ({@code plantilla:<id>}). */
        public String token() { return TOKEN_PREFIX + id; }
    }

    /** The urls of the valid plantilla items in a list. */
    public static List<String> urls(JSONArray sanitised) {
        List<String> out = new ArrayList<>();
        if (sanitised == null) return out;
        for (int i = 0; i < sanitised.length(); i++) {
            Item item = parse(sanitised.optJSONObject(i));
            // Duplicate urls are kept and order is preserved.
            if (item != null) out.add(item.url);
        }
        return out;
    }

    /**
     * Redact the VALUE of every {@code "url":"…"} in a text, so a URL (which can carry
     * a token/query) is never written to the log. Non-url text is untouched.
     */
    public static String redactUrls(String text) {
        // The cheap substring check skips the regex when no "url" key is present.
        if (text == null || text.indexOf("\"url\"") < 0) return text;
        // $1 and $3 keep the key and the closing quote, so the JSON shape survives.
        return URL_VALUE.matcher(text).replaceAll("$1[REDACTED plantilla url]$3");
    }

    /** Declare this player's plantilla capability into a manifest parameter map. */
    public static void declare(Map<String, String> params) {
        // Overwrites any caps value already in the map.
        if (params != null) params.put(CAPS_PARAM, CAP);
    }

    private PlantillaItems() { }
}
