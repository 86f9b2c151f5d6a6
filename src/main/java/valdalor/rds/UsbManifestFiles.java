package valdalor.rds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The files a signed stick manifest covers: path relative to the stick root, size and SHA-256.
 *
 * <p>Sticks are mostly FAT/exFAT, where names differ only by case point at the same file. So paths
 * are looked up case-folded, and two manifest entries that fold to the same path make that path
 * AMBIGUOUS: neither is trusted.
 */
final class UsbManifestFiles {

    public enum Status { LISTED, UNLISTED, AMBIGUOUS }

    /** What the manifest promises for one file. {@code size} is -1 when the manifest gives none. */
    public static final class Entry {
        final long size;
        final String sha256; // lowercase hex
        Entry(long size, String sha256) {
            this.size = size; this.sha256 = sha256;
        }
    }

    /** Case-folded path -> every entry listed under it (more than one means AMBIGUOUS). */
    private final Map<String, List<Entry>> byPath = new HashMap<>();

    private UsbManifestFiles() {}

    public static UsbManifestFiles empty() {
        return new UsbManifestFiles();
    }

    /** v1 manifests: {@code items} is an array of {@code {path, sha256[, size]}}. */
    public static UsbManifestFiles fromV1Items(JSONArray items) {
        UsbManifestFiles mf = new UsbManifestFiles();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null) mf.add(it.optString("path", ""), it);
        }
        return mf;
    }

    /** v2 manifests: {@code files} maps each path to {@code {sha256[, size]}}. */
    static UsbManifestFiles fromV2Files(JSONObject files) {
        UsbManifestFiles mf = new UsbManifestFiles();
        for (Iterator<String> it = files.keys(); it.hasNext(); ) {
            String path = it.next();
            JSONObject e = files.optJSONObject(path);
            if (e != null) mf.add(path, e);
        }
        return mf;
    }

    /** An entry without a well-formed path and SHA-256 is dropped, so its file stays UNLISTED. */
    private void add(String path, JSONObject e) {
        String sha = e.optString("sha256", "").trim().toLowerCase(Locale.US);
        if (path.isEmpty() || !isHex(sha, 64)) return;
        Entry entry = new Entry(e.optLong("size", -1L), sha);
        String key = fold(path);
        List<Entry> list = byPath.get(key);
        if (list == null) byPath.put(key, list = new ArrayList<>());
        list.add(entry);
    }

    private static String fold(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    public Status status(String rel) {
        List<Entry> list = rel == null ? null : byPath.get(fold(rel));
        if (list == null) return Status.UNLISTED;
        return list.size() == 1 ? Status.LISTED : Status.AMBIGUOUS;
    }

    /** The entry for a LISTED path; null for an unlisted or ambiguous one. */
    public Entry get(String rel) {
        return status(rel) == Status.LISTED ? byPath.get(fold(rel)).get(0) : null;
    }

    /**
     * The manifest's name for {@code f}: its path under {@code root} with '/' separators and no
     * leading slash. Null when f is not strictly inside root.
     */
    public static String relativePath(File root, File f) {
        if (root == null || f == null) return null;
        String r = root.getAbsolutePath();
        String p = f.getAbsolutePath();
        if (!r.endsWith(File.separator)) r += File.separator;
        if (!p.startsWith(r) || p.length() == r.length()) return null;
        return p.substring(r.length()).replace(File.separatorChar, '/');
    }

    /** True when s is exactly {@code len} hex digits (either case). */
    public static boolean isHex(String s, int len) {
        if (s == null || s.length() != len) return false;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // ASCII only: Character.digit would also take other scripts' digits.
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) return false;
        }
        return true;
    }
}
