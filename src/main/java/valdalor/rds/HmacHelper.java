package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and request signing: passcode hashes, the per-device API token and the v2
 * signed URLs (sig_v=2) of the management server.
 */
public final class HmacHelper {

    private static final String TAG = "HMAC";
    static final String TOKEN_KEY = "api_token";
    private static final String[] CODE_KEYS = { "contrassenya_settings", "contraUser_settings" };

    private HmacHelper() {}

    /** Lowercase hex SHA-256 of the UTF-8 bytes, the form the server pushes as android_passcode. */
    public static String sha256(String s) {
        return sha256Hex((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(byte[] data) {
        try {
            return UsbFileVerifier.toHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** Compares without leaking the position of the first difference; false when either is null. */
    public static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /** Lowercase hex HMAC-SHA256 of data under key, both taken as UTF-8. */
    public static String hmacSha256Hex(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return UsbFileVerifier.toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 failed", e);
        }
    }

    /** The device's API token: made once at random, then kept in SecurePrefs. */
    public static synchronized String getOrCreateToken(Context ctx) {
        SharedPreferences sp = SecurePrefs.get(ctx);
        String token = sp.getString(TOKEN_KEY, "");
        if (!token.isEmpty()) return token;
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        token = UsbFileVerifier.toHex(raw);
        // commit, so a process killed right after cannot come back with another token.
        sp.edit().putString(TOKEN_KEY, token).commit();
        AppLogger.i(TAG, "api token created");
        return token;
    }

    /** URL-encodes a query value as UTF-8; null becomes "". */
    public static String urlEnc(String s) {
        if (s == null) return "";
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * The endpoint with the params in insertion order, then ts, sig and sig_v=2. The signature
     * covers the action, the serial, ts in seconds, the params as sent and the body.
     */
    public static String buildSignedUrlV2(String endpoint, String accio, String ref, long tsSeconds,
                                          Map<String, String> params, String body, String secret) {
        String query = query(params);
        String sig = sign(accio, ref, tsSeconds, query,
                (body == null ? "" : body).getBytes(StandardCharsets.UTF_8), secret);
        StringBuilder sb = new StringBuilder(endpoint).append(endpoint.indexOf('?') < 0 ? '?' : '&');
        if (!query.isEmpty()) sb.append(query).append('&');
        return sb.append("ts=").append(tsSeconds).append("&sig=").append(sig).append("&sig_v=2").toString();
    }

    /** The v2 signature for a binary body (ContentSnapshot builds its URL by hand). */
    public static String signV2Bytes(long ts, String ref, String action, Map<String, String> params,
                                     byte[] body, String secret) {
        return sign(action, ref, ts, query(params), body == null ? new byte[0] : body, secret);
    }

    // Only the body's hash is signed, so a text body and its UTF-8 bytes sign the same.
    private static String sign(String action, String ref, long ts, String query, byte[] body, String secret) {
        String data = (action == null ? "" : action) + "\n" + (ref == null ? "" : ref) + "\n" + ts
                + "\n" + query + "\n" + sha256Hex(body);
        return hmacSha256Hex(data, secret == null ? "" : secret);
    }

    private static String query(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) return "";
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(urlEnc(e.getKey())).append('=').append(urlEnc(e.getValue()));
        }
        return sb.toString();
    }

    /** Stored passcodes that are not yet 64-hex hashes are replaced by their SHA-256. */
    public static void migrateCodesToSha256(Context ctx) {
        SharedPreferences sp = SecurePrefs.get(ctx);
        SharedPreferences.Editor ed = null;
        for (String key : CODE_KEYS) {
            String v = sp.getString(key, "");
            if (v.isEmpty() || v.matches("[0-9a-fA-F]{64}")) continue;
            if (ed == null) ed = sp.edit();
            ed.putString(key, sha256(v));
            AppLogger.i(TAG, "passcode " + key + " migrated to its hash");
        }
        if (ed != null) ed.apply();
    }
}
