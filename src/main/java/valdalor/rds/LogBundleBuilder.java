package valdalor.rds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The files of one log bundle, redacted as they are added, and the zip they are packed into.
 * Every section leaves a line in {@code manifest.json}, also when it failed or had nothing to
 * give, so the reader can tell "empty" from "missing".
 */
final class LogBundleBuilder {

    static final Charset UTF8 = StandardCharsets.UTF_8;

    private final LogBundleRedactor redactor;
    /** Bundle path -> redacted content, in the order the sections ran. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final JSONArray sections = new JSONArray();

    LogBundleBuilder(LogBundleRedactor redactor) {
        this.redactor = redactor;
    }

    public void addJson(String id, String path, JSONObject json, String note) throws JSONException {
        addText(id, path, json.toString(1), null, note);
    }

    /** status null means "ok"; the collector passes "truncated" when it cut the text. */
    public void addText(String id, String path, String text, String status, String note) {
        byte[] b = redactor.redact(path, text).getBytes(UTF8);
        files.put(path, b);
        section(id, path, status == null ? "ok" : status, note, b.length);
    }

    public void addError(String id, String path, Throwable t) {
        // Only the exception's class: a message may quote anything, secrets included.
        section(id, path, "error", t.getClass().getSimpleName(), -1);
    }

    public void addUnavailable(String id, String path, String reason) {
        section(id, path, "unavailable", reason, -1);
    }

    private void section(String id, String path, String status, String note, int bytes) {
        try {
            JSONObject s = new JSONObject().put("id", id).put("path", path).put("status", status);
            if (bytes >= 0) s.put("bytes", bytes);
            if (note != null) s.put("note", redactor.redact(path, note));
            sections.put(s);
        } catch (JSONException ignored) {}
    }

    /**
     * The zip: each file, then {@code manifest.json} with the summary, every section's status
     * and the redaction footer (edits per file and per rule).
     */
    public byte[] zip(JSONObject manifestHead) throws IOException, JSONException {
        JSONObject redaction = new JSONObject()
                .put("rules_version", LogBundleRedactor.RULES_VERSION)
                .put("total", redactor.total())
                .put("by_rule", new JSONObject(redactor.byRule()))
                .put("by_file", new JSONObject(redactor.byFile()));
        JSONObject manifest = new JSONObject(manifestHead.toString())
                .put("sections", sections).put("redaction", redaction);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) put(zos, e.getKey(), e.getValue());
            put(zos, "manifest.json", manifest.toString(1).getBytes(UTF8));
        }
        return bos.toByteArray();
    }

    private static void put(ZipOutputStream zos, String name, byte[] b) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(b);
        zos.closeEntry();
    }

    /**
     * The newest {@code cap} bytes of b. A cut that lands inside a UTF-8 character drops that
     * character's leftover bytes, so the text starts clean.
     */
    public static byte[] keepTail(byte[] b, int cap) {
        if (b.length <= cap) return b;
        return fromCharStart(b, b.length - cap);
    }

    private static byte[] fromCharStart(byte[] b, int from) {
        // Continuation bytes are 10xxxxxx; a character has at most three of them.
        for (int i = 0; i < 3 && from < b.length && (b[from] & 0xC0) == 0x80; i++) from++;
        return Arrays.copyOfRange(b, from, b.length);
    }

    /** Reads a whole stream keeping only its newest {@code cap} bytes, in a ring of that size. */
    public static final class Tail {
        private final byte[] ring;
        private int pos;
        /** Bytes the stream gave in all. */
        long total;

        public Tail(int cap) {
            ring = new byte[cap];
        }

        public void read(InputStream in) throws IOException {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    ring[pos] = buf[i];
                    pos = (pos + 1) % ring.length;
                }
                total += n;
            }
        }

        public boolean truncated() {
            return total > ring.length;
        }

        public byte[] bytes() {
            if (!truncated()) return Arrays.copyOf(ring, (int) total);
            byte[] out = new byte[ring.length];
            // pos is the oldest kept byte once the ring has wrapped.
            System.arraycopy(ring, pos, out, 0, ring.length - pos);
            System.arraycopy(ring, 0, out, ring.length - pos, pos);
            return fromCharStart(out, 0);
        }

        public String text() {
            return new String(bytes(), UTF8);
        }
    }
}
