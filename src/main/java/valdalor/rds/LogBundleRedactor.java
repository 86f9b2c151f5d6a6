/*
 * Scrubs secrets out of log bundle text in two stages. Registered literal values (device keys and
 * other secrets) are replaced first, then regex rules hide Wi-Fi passwords, bearer tokens, URL
 * queries and fragments, and secret-named key/value pairs. Every replacement is tallied per rule
 * and per file through count, and those tallies plus total feed the bundle footer. The literal
 * list is kept ordered by compareByDevice, and values registered after a redact call only take
 * effect in later calls. leaks checks output for any device key, and isSecretPrefKey is a
 * standalone name test for preference keys.
 */
package valdalor.rds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Redactor estricto: borra valores secretos y las llaves del dispositivo del texto del paquete de logs.
 */
final class LogBundleRedactor {
    /**
     * Left without the closing bracket so that the startsWith checks and the (?!\[REDACTED)
     * lookaheads match both "[REDACTED]" and "[REDACTED:rule]".
     */
    static final String MARK = "[REDACTED";
    static final String R_DEVICE_KEY = "device_key";
    static final String R_SECRET = "secret";
    static final String R_WIFI = "wifi_key";
    static final String R_BEARER = "bearer";
    static final String R_URL_QUERY = "url_query";
    static final String R_KV = "kv_secret";
    static final String R_PREF = "pref_secret";
    /**
     * Null values and values shorter than this are dropped by addDeviceKey and addSecret, so a
     * 5-character value is never redacted as a literal.
     */
    static final int MIN_LITERAL = 6;
    static final int RULES_VERSION = 1;

    /**
     * Each entry is {value, rule}, and redact walks the entries in list order. Device-key entries
     * always sit ahead of secrets, and secrets are kept longest first.
     */
    private final List<String[]> literals = new ArrayList<String[]>();
    /**
     * Holds only the device keys, kept apart so that leaks can look for them in output.
     */
    private final List<String> deviceKeys = new ArrayList<String>();
    /**
     * Insertion order fixes the footer order: the seven rules seeded by the constructor come
     * first, then any other rule name in first-use order.
     */
    private final Map<String, Integer> byRule = new LinkedHashMap<String, Integer>();
    /**
     * Files appear in the order of their first counted edit.
     */
    private final Map<String, Integer> byFile = new LinkedHashMap<String, Integer>();
    private int total;

    private static final Pattern WIFI_QR = Pattern.compile(
            "(?i)(WIFI:[^\\n]*?(?<![A-Za-z])P:)((?:[^;\\\\\\n]|\\\\.)+)");
    private static final Pattern WIFI_KV = Pattern.compile(
            "(?i)(\\b(?:psk|wpa_passphrase|presharedkey|wifi_password|wifi_pass)\"?\\s*[=:]\\s*\"?)(?!\\[REDACTED)([^\\s&\"',;}\\]]+)");
    private static final Pattern BEARER = Pattern.compile(
            "(?i)\\b(Bearer\\s+)(?!\\[REDACTED)([A-Za-z0-9\\-._~+/]+=*)");
    private static final Pattern URL = Pattern.compile(
            "(?i)\\b([a-z][a-z0-9+.\\-]{1,15}://[^\\s?#\"'<>\\\\]+)([?#][^\\s\"'<>\\\\]*)");
    private static final String SECRET_KEYS =
            "password|passwd|pwd|pass|contrasenya|contrassenya|secret|client_secret|token|api_token|"
                    + "access_token|refresh_token|id_token|auth|authorization|cookie|set-cookie|session|"
                    + "sessionid|sig|signature|pin|passcode|api_key|apikey|x-rds-api-token";
    private static final Pattern JSON_KV = Pattern.compile(
            "(?i)(\"(?:" + SECRET_KEYS + ")\"\\s*:\\s*\")(?!\\[REDACTED)((?:[^\"\\\\]|\\\\.)+)(\")");
    private static final Pattern HEADER = Pattern.compile(
            "(?i)((?<![A-Za-z0-9])(?:authorization|proxy-authorization|cookie|set-cookie|x-rds-api-token)"
                    + "\\s*:\\s*)(?!\\[REDACTED)([^\\r\\n]+)");
    private static final Pattern JSON_COLON = Pattern.compile("\"\\s*:\\s*$");
    private static final Pattern PLAIN_KV = Pattern.compile(
            "(?i)((?<![A-Za-z0-9])(?:" + SECRET_KEYS + ")\"?\\s*[=:]\\s*\"?)(?!\\[REDACTED)([^\\s&\"',;}\\]]+)");

    /** Registra una llave del dispositivo como literal a redactar (va delante de los demas). */
    public LogBundleRedactor addDeviceKey(String value) {
        if (value != null && value.length() >= MIN_LITERAL) {
            // Inserting at index 0 puts the key ahead of every secret without a re-sort, and the
            // next addSecret sort keeps it there.
            literals.add(0, new String[] { value, R_DEVICE_KEY });
            deviceKeys.add(value);
        }
        return this;
    }

    public LogBundleRedactor addSecret(String value) {
        if (value == null || value.length() < MIN_LITERAL) {
            return this;
        }
        // Duplicates are checked case-insensitively against every literal, device keys included,
        // so a secret equal to a device key stays under the device_key rule.
        for (int i = 0; i < literals.size(); i++) {
            if (literals.get(i)[0].equalsIgnoreCase(value)) {
                return this;
            }
        }
        literals.add(new String[] { value, R_SECRET });
        // Re-sorting on each add keeps longer secrets ahead of shorter ones. With "abcdef" and
        // "abcdefgh", replacing the short one first would leave "[REDACTED:secret]gh".
        Collections.sort(literals, (a, b) -> compareByDevice(a, b));
        return this;
    }

    public LogBundleRedactor() {
        // Seeding every rule with 0 makes all seven rules appear in byRule even when nothing
        // matched.
        String[] rules = { R_DEVICE_KEY, R_SECRET, R_WIFI, R_BEARER, R_URL_QUERY, R_KV, R_PREF };
        for (int i = 0; i < rules.length; i++) {
            byRule.put(rules[i], 0);
        }
    }

    // Pie del paquete: num de ediciones por archivo y numero por regla.
    public Map<String, Integer> byFile() { return byFile; }
    /**
     * Both getters return the live maps, so later redactions change what a caller already holds.
     */
    public Map<String, Integer> byRule() { return byRule; }
    public int total() { return total; }

    public void count(String relPath, String rule, int n) {
        // Zero or negative counts are dropped, so a file with no hits never gets a byFile entry.
        if (n <= 0) {
            return;
        }
        int prior;
        prior = byRule.containsKey(rule) ? byRule.get(rule) : 0;
        byRule.put(rule, prior + n);
        prior = byFile.containsKey(relPath) ? byFile.get(relPath) : 0;
        byFile.put(relPath, prior + n);
        total += n;
    }

    /** Indica si el texto contiene alguna llave de dispositivo conocida (sin distinguir mayusculas). */
    public boolean leaks(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // Both sides are lower-cased with Locale.US, so the match ignores case whatever the device
        // locale. Only device keys are checked, not other secrets.
        String lower = text.toLowerCase(Locale.US);
        for (int i = 0; i < deviceKeys.size(); i++) {
            if (lower.contains(deviceKeys.get(i).toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** Redacta los literales registrados y los patrones de secretos en texto legible. */
    public String redact(String relPath, String text) {
        if (text == null || text.isEmpty()) {
            // Null comes back as an empty string and empty text comes back unchanged, with nothing
            // counted.
            return text == null ? "" : text;
        }
        // Literals run before the patterns so known values get the rule-tagged marker. The
        // patterns' (?!\[REDACTED) guards then skip those values instead of counting them again.
        for (int i = 0; i < literals.size(); i++) {
            text = replaceLiteral(relPath, text, literals.get(i)[0], literals.get(i)[1]);
        }
        // Wi-Fi rules run before PLAIN_KV, so wifi_password=x is counted as wifi_key rather than
        // kv_secret. JSON_KV also runs before PLAIN_KV so that quoted values containing spaces or
        // commas are hidden whole.
        text = replaceGroup(relPath, text, WIFI_QR, R_WIFI);
        text = replaceGroup(relPath, text, WIFI_KV, R_WIFI);
        text = replaceGroup(relPath, text, BEARER, R_BEARER);
        text = replaceUrlQueries(relPath, text);
        text = replaceGroup(relPath, text, JSON_KV, R_KV);
        text = replaceGroup(relPath, text, HEADER, R_KV);
        text = replacePlainKv(relPath, text);
        return text;
    }

    /** Solo redacta los literales registrados, sin aplicar los patrones. */
    public String redactLiteralsOnly(String relPath, String text) {
        if (text == null || text.isEmpty()) {
            return text == null ? "" : text;
        }
        for (int i = 0; i < literals.size(); i++) {
            text = replaceLiteral(relPath, text, literals.get(i)[0], literals.get(i)[1]);
        }
        return text;
    }

    private String replaceLiteral(String relPath, String text, String literal, String rule) {
        StringBuffer sb = null;
        int hits = 0;
        // Pattern.quote makes the literal match as plain text, so regex characters inside a secret
        // have no effect, and CASE_INSENSITIVE also catches upper-cased copies.
        Matcher m = Pattern.compile(Pattern.quote(literal), Pattern.CASE_INSENSITIVE).matcher(text);
        while (m.find()) {
            // The buffer is created only on the first hit. With no hit the same string is returned
            // and nothing is counted.
            if (sb == null) {
                sb = new StringBuffer(text.length());
            }
            m.appendReplacement(sb, Matcher.quoteReplacement("[REDACTED:" + rule + "]"));
            hits++;
        }
        if (sb == null) {
            return text;
        }
        m.appendTail(sb);
        count(relPath, rule, hits);
        return sb.toString();
    }

    private String replaceGroup(String relPath, String text, Pattern pattern, String rule) {
        StringBuffer sb = null;
        int hits = 0;
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            if (sb == null) {
                sb = new StringBuffer(text.length());
            }
            String trailing = "";
            // Group 3 exists only in JSON_KV, where it is the closing quote. Re-appending it keeps
            // the string closed, so "token":"abc" becomes "token":"[REDACTED]".
            if (m.groupCount() >= 3 && m.group(3) != null) {
                trailing = m.group(3);
            }
            // Group 1 (the key, header name, Bearer word or WIFI prefix) is kept and only group 2
            // is hidden. quoteReplacement stops a $ or \ in the kept text from being read as a
            // group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    m.group(1) + "[REDACTED]" + trailing));
            hits++;
        }
        if (sb == null) {
            return text;
        }
        m.appendTail(sb);
        count(relPath, rule, hits);
        return sb.toString();
    }

    private String replacePlainKv(String relPath, String text) {
        StringBuffer sb = null;
        int hits = 0;
        Matcher m = PLAIN_KV.matcher(text);
        while (m.find()) {
            if (sb == null) {
                sb = new StringBuffer(text.length());
            }
            String prefix = m.group(1);
            // A prefix ending in a quote and a colon means an unquoted JSON value, so the marker
            // is wrapped in quotes: "pin": 1234 becomes "pin": "[REDACTED]", while pin=1234
            // becomes pin=[REDACTED].
            boolean jsonStr = JSON_COLON.matcher(prefix).find();
            String rep = prefix + (jsonStr ? "\"" + MARK + "]\"" : MARK + "]");
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
            hits++;
        }
        if (sb == null) {
            return text;
        }
        m.appendTail(sb);
        count(relPath, R_KV, hits);
        return sb.toString();
    }

    private String replaceUrlQueries(String relPath, String text) {
        StringBuffer sb = null;
        int hits = 0;
        Matcher m = URL.matcher(text);
        while (m.find()) {
            String delim = m.group(2);
            // A bare ? or # has nothing to hide, and an already-marked query is left alone.
            // Skipped matches are still copied out by the next appendReplacement or appendTail.
            if (delim.length() <= 1 || delim.startsWith("?" + MARK) || delim.startsWith("#" + MARK)) {
                continue;
            }
            if (sb == null) {
                sb = new StringBuffer(text.length());
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    m.group(1) + delim.charAt(0) + MARK + "]"));
            hits++;
        }
        if (sb == null) {
            return text;
        }
        m.appendTail(sb);
        count(relPath, R_URL_QUERY, hits);
        return sb.toString();
    }

    // Llaves del dispositivo primero; despues, los literales mas largos antes que los cortos.
    static int compareByDevice(String[] a, String[] b) {
        boolean ad = R_DEVICE_KEY.equals(a[1]);
        boolean bd = R_DEVICE_KEY.equals(b[1]);
        if (ad != bd) {
            return ad ? -1 : 1;
        }
        // The length difference puts longer literals first. Equal lengths compare as 0, and
        // because Collections.sort is stable they keep their existing order.
        return b[0].length() - a[0].length();
    }

    public static boolean isSecretPrefKey(String key) {
        if (key == null) {
            return false;
        }
        String k = key.toLowerCase(Locale.US);
        // These exclusions win over every token, so public_key or signing_key_id is never treated
        // as secret.
        if (k.contains("public") || k.endsWith("key_id") || k.endsWith("bundle_hash")) {
            return false;
        }
        String[] tokens = { "pass", "contra", "token", "secret", "psk", "pin", "auth", "cookie",
                "sig", "credential", "private", "apikey", "api_key", "codi", "code", "hash", "key" };
        for (int i = 0; i < tokens.length; i++) {
            String t = tokens[i];
            if (k.contains(t)) {
                // Each exclusion skips only its own token and later tokens are still tried.
                // shipping_hash skips pin but matches hash, while version_code and keyboard_layout
                // both end false.
                if (t.equals("key") && (k.contains("keyboard") || k.contains("keycode")
                        || k.contains("ckey") || k.contains("content_key") || k.contains("monkey"))) {
                    continue;
                }
                if (t.equals("pin") && (k.contains("ping") || k.contains("pinned")
                        || k.contains("mapping") || k.contains("spinner") || k.contains("shipping"))) {
                    continue;
                }
                if (t.equals("code") && (k.contains("version_code") || k.contains("versioncode")
                        || k.contains("qrcode") || k.contains("qr_code") || k.contains("encode")
                        || k.contains("decode"))) {
                    continue;
                }
                if (t.equals("sig") && (k.contains("signal") || k.contains("design"))) {
                    continue;
                }
                if (t.equals("pass") && (k.contains("passive") || k.contains("bypass"))) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }
}
