package valdalor.rds;

import java.nio.charset.StandardCharsets;

/**
 * Byte-level checks on JSON read from removable storage, done before the document
 * is handed to a parser:
 * <ul>
 *   <li>{@link #depthWithin}: reject documents nested deeper than a given bound, so a
 *       nesting bomb never reaches a recursive parser;</li>
 *   <li>{@link #scanKeyId}: find a {@code "key_id":"<tag>"} literal anywhere in the raw
 *       bytes without parsing the document; the value is bounded in length and limited
 *       to lowercase letters and digits.</li>
 * </ul>
 */
final class UsbJsonGuard {

    /** Default bound on container nesting. */
    static final int MAX_DEPTH = 32;

    private UsbJsonGuard() {}

    /** True iff the document's container nesting never exceeds {@code maxDepth}. Braces inside
     *  JSON string literals are not structure and are skipped. */
    public static boolean depthWithin(byte[] json, int maxDepth) {
        if (json == null) return false;
        int depth = 0;
        boolean inString = false, escaped = false;
        for (byte b : json) {
            if (inString) {
                if (escaped) escaped = false;
                else if (b == '\\') escaped = true;
                else if (b == '"') inString = false;
                continue;
            }
            switch (b) {
                case '"': inString = true; break;
                case '{': case '[':
                    if (++depth > maxDepth) return false;
                    break;
                case '}': case ']':
                    if (--depth < 0) return false;
                    break;
                default: break;
            }
        }
        return true;
    }

    /** The key_id literal: a fixed needle, value bounded. */
    private static final byte[] KEY_ID_NEEDLE = "\"key_id\":\"".getBytes(StandardCharsets.US_ASCII);
    /** Longest key_id value accepted. */
    private static final int MAX_KEY_ID_LEN = 16;

    private static int indexOf(byte[] hay, byte[] needle) {
        search:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue search;
            return i;
        }
        return -1;
    }

    /** The key_id value of the first literal, or null when the literal is absent, empty,
     *  too long, unterminated or contains other characters. */
    public static String scanKeyId(byte[] json) {
        if (json == null) return null;
        final int at = indexOf(json, KEY_ID_NEEDLE);
        if (at < 0) return null;
        final int start = at + KEY_ID_NEEDLE.length;
        for (int i = start; i < json.length; i++) {
            final int len = i - start;
            if (len > MAX_KEY_ID_LEN) return null;
            final byte b = json[i];
            if (b == '"') return len == 0 ? null : new String(json, start, len, StandardCharsets.US_ASCII);
            // Only lowercase letters and digits are accepted.
            final boolean legal = (b >= '0' && b <= '9') || (b >= 'a' && b <= 'z');
            if (!legal) return null;
        }
        return null;
    }
}
