package valdalor.rds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Disk cache / store for plantilles (the web templates a playlist item can point at).
 *
 * It holds two independent layers per plantilla url:
 *
 *  - A per-item "dades" entry (the plantilla's data feed). This class only stores
 *    and serves it.
 *  - A per-item cache of the plantilla bundle itself (its resources).
 *
 * The item cache has two states:
 *
 *  - COMMITTED state  (<item>/c/): the complete keyed bundle readers use. It is only
 *    ever replaced by an already-complete staging dir, with a two-rename swap, so a
 *    reader never observes a half-written bundle.
 *  - STAGING state   (<item>/s-<nonce>/): a scratch dir a background fetch fills
 *    before it is committed.
 *
 * Everything is keyed by a fixed-width hash of the url, so raw url text never
 * reaches filesystem names and filename length stays bounded.
 */
final class PlantillaCache {

    /** Subdirectory of filesDir holding the cache. */
    static final String DIR = "plantilles";
    /** Leftover staging / displaced dirs older than this are swept on next open. */
    private static final long STALE_MS = 10L * 60L * 1000L;
    /**
     * Hard cap on the TOTAL bytes of one plantilla's bundle (32 MiB). A bundle that
     * hits this is not committed.
     */
    static final long MAX_COPY_BYTES = 32L * 1024L * 1024L;

    /**
     * Only "s-" and "o-" dirs are swept, so the committed "c" dir is never removed by sweep().
     */
    private static final String COMMITTED = "c";
    private static final String META = "meta.json";
    private static final String DADES = "dades";
    /**
     * Static, so every PlantillaCache instance on the same filesDir shares this monitor, including
     * the one retainAsync builds on its own thread.
     */
    private static final Object LOCK = new Object();

    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private final File root;

    /** {@code filesDir} = context.getFilesDir(); the cache lives in {@code <filesDir>/plantilles}. */
    public PlantillaCache(File filesDir) {
        this.root = new File(filesDir, DIR);
    }

    private File dirFor(String url) { return new File(root, key(url)); }

    /** Filesystem-safe, fixed-width name for a plantilla (or per-resource) url. */
    public static String key(String url) {
        try {
            // A null url hashes like "", so both map to the same item dir.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((url == null ? "" : url).getBytes(UTF8));
            StringBuilder sb = new StringBuilder(32);
            // Only the first 16 of the 32 digest bytes are kept, giving 32 hex chars.
            for (int i = 0; i < 16; i++) {
                // The & 0xF masks sign extension: (byte) 0xA3 >> 4 is -6, and & 0xF gives 10,
                // which is 'a'.
                sb.append(Character.forDigit((hash[i] >> 4) & 0xF, 16));
                sb.append(Character.forDigit(hash[i] & 0xF, 16));
            }
            return sb.toString();
        } catch (Throwable ignore) {
            // If SHA-256 is unavailable this falls back to the hex of String.hashCode, at most 8
            // chars and not fixed-width.
            return Integer.toHexString(url == null ? 0 : url.hashCode());
        }
    }

    // ---------- the per-item committed bundle ----------

    /** Open a private staging dir for a background fetch of {@code url} at {@code stamp}. */
    public Staging begin(String url, String stamp) {
        synchronized (LOCK) {
            File item = dirFor(url);
            // Only leftovers older than STALE_MS go, so a concurrent fetch's fresh staging dir
            // survives.
            sweep(item);
            // The nanoTime suffix gives concurrent fetches of the same url separate staging dirs.
            File staging = new File(item, "s-" + System.nanoTime());
            //noinspection ResultOfMethodCallIgnored
            staging.mkdirs();
            return new Staging(url, stamp, staging);
        }
    }

    /**
     * Freshness check: {@code (now - fetched)} against a max age in hours.
     * {@code <= 0} means the item never expires.
     */
    public static boolean expired(long fetchedAtMs, int maxAgeHours, long nowMs) {
        if (maxAgeHours <= 0) return false;
        // Widen to long before multiplying. 24h is 86_400_000 ms. The test is strict, so an age
        // exactly at the limit is still fresh.
        return nowMs - fetchedAtMs > (long) maxAgeHours * 3600_000L;
    }

    /**
     * When the committed bundle was fetched, or -1 if absent/unreadable/stale.
     * A stale item is deleted.
     */
    public long committedAt(String url, int maxAgeHours, long nowMs) {
        synchronized (LOCK) {
            try {
                // commit() writes meta.json before the rename, so its presence marks a committed
                // bundle.
                File meta = new File(new File(dirFor(url), COMMITTED), META);
                if (!meta.isFile()) return -1;
                JSONObject o = new JSONObject(new String(readAll(meta), UTF8));
                long fetched = o.optLong("fetched", -1);
                // A missing or non-positive fetch time counts as no commit.
                if (fetched <= 0) return -1;
                if (expired(fetched, maxAgeHours, nowMs)) {
                    // This removes the whole item dir, including dades and any staging dirs, not
                    // only c/.
                    deleteTree(dirFor(url)); // bounded storage: drop the stale item
                    return -1;
                }
                return fetched;
            } catch (Throwable t) {
                // A corrupt or unparsable meta.json reads as no commit.
                return -1;
            }
        }
    }

    public String committedStamp(String url) {
        synchronized (LOCK) {
            try {
                File meta = new File(new File(dirFor(url), COMMITTED), META);
                if (!meta.isFile()) return "";
                return new JSONObject(new String(readAll(meta), UTF8)).optString("stamp", "");
            } catch (Throwable t) {
                return "";
            }
        }
    }

    /** One committed item resource, or null when the cache has none for it. */
    public Entry get(String url, String resourceUrl, int maxAgeHours, long nowMs) {
        synchronized (LOCK) {
            // committedAt may delete a stale item as a side effect. The nested synchronized is
            // fine because the monitor is reentrant.
            if (committedAt(url, maxAgeHours, nowMs) < 0) return null;
            return readEntry(new File(dirFor(url), COMMITTED), key(resourceUrl));
        }
    }

    /**
     * Append ONE fetched resource to the committed bundle in place, so it is servable
     * without waiting for the whole bundle. Does nothing when no bundle is committed;
     * respects the byte cap.
     */
    public void addToCommitted(String url, String resourceUrl, Entry entry) {
        synchronized (LOCK) {
            try {
                File committed = new File(dirFor(url), COMMITTED);
                // Only an existing commit is extended; staging dirs are not touched.
                if (!new File(committed, META).isFile()) return; // nothing committed to extend
                // sizeOf counts every file in c/, including .h files and meta.json, so the cap is
                // on the on-disk total. Overwriting an existing key counts the old body too.
                if (sizeOf(committed) + entry.body.length > MAX_COPY_BYTES) return;
                writeEntry(committed, key(resourceUrl), entry);
            } catch (Throwable ignore) { }
        }
    }

    /** The data feed for this item, or null when absent or stale. */
    public Entry dades(String url, int maxAgeHours, long nowMs) {
        synchronized (LOCK) {
            // dades sits beside c/, so commit swaps leave it alone, but committedAt's stale
            // deletion removes it.
            Entry e = readEntry(dirFor(url), DADES);
            if (e == null) return null;
            // Freshness uses the entry's own stored fetch time.
            return expired(e.fetched, maxAgeHours, nowMs) ? null : e;
        }
    }

    /** Store/replace the item's data feed. */
    public void putDades(String url, Entry entry) {
        synchronized (LOCK) {
            try {
                File itemDir = dirFor(url);
                //noinspection ResultOfMethodCallIgnored
                itemDir.mkdirs();
                writeEntry(itemDir, DADES, entry);
            } catch (Throwable ignore) { }
        }
    }

    /** Drop an item entirely. */
    public void drop(String url) {
        synchronized (LOCK) { deleteTree(dirFor(url)); }
    }

    /**
     * Remove every item whose key is NOT among the given plantilla urls.
     * Returns the number dropped.
     */
    public int retain(Collection<String> urls) {
        synchronized (LOCK) {
            int dropped = 0;
            try {
                HashSet<String> keep = new HashSet<>();
                // Keys are compared, not urls. A null collection keeps nothing, so every item is
                // dropped.
                if (urls != null) for (String u : urls) keep.add(key(u));
                File[] kids = root.listFiles();
                // listFiles is null when root is missing or unreadable.
                if (kids == null) return 0;
                for (File kid : kids) {
                    // Any child of root whose name is not a kept key is deleted, whatever it is.
                    if (!keep.contains(kid.getName())) { deleteTree(kid); dropped++; }
                }
            } catch (Throwable ignore) { }
            return dropped;
        }
    }

    // ---------- internals ----------

    /** The writer, owning a private dir and committing it atomically. */
    public final class Staging {
        private final String url;
        private final String stamp;
        private final File dir;
        /**
         * This counts body bytes only, including the body that crossed the cap; .h files are not
         * counted.
         */
        private long bytes;
        private boolean closed;
        private boolean overflow;

        private Staging(String url, String stamp, File dir) {
            this.url = url;
            this.stamp = stamp == null ? "" : stamp;
            this.dir = dir;
        }

        /**
         * Store one resource under {@code resourceUrl}'s key, subject to the byte cap.
         * On exceeding {@link #MAX_COPY_BYTES}, or an I/O error, stops accepting
         * further entries and marks the staging so {@link #commit} fails; no partial
         * bundle is ever committed.
         */
        public void put(String resourceUrl, Entry entry) {
            synchronized (LOCK) {
                if (closed || overflow) return;
                bytes += entry.body.length;
                // Example: two 20 MiB bodies make 40 MiB, which is over 32 MiB, so the second is
                // refused and commit will fail.
                if (bytes > MAX_COPY_BYTES) {
                    overflow = true; // cap reached: stop accepting entries
                    return;
                }
                try {
                    writeEntry(dir, key(resourceUrl), entry);
                } catch (Throwable t) {
                    overflow = true; // can't guarantee completeness -> fail, never commit partial
                }
            }
        }

        /**
         * Atomically replace the committed bundle with this staging dir, stamping the
         * item's validator + fetch time. Returns false (and discards the staging) when
         * the item cap was hit, so a partial fetch never overwrites a good commit.
         * Two renames; a failure leaves the previous committed state intact.
         */
        public boolean commit(long fetchedAtMs) {
            synchronized (LOCK) {
                // commit and abandon share this flag, so only the first of them acts.
                if (closed) return false;
                closed = true;
                // isDirectory is false when mkdirs in begin() failed.
                if (overflow || !dir.isDirectory()) { deleteTree(dir); return false; }
                try {
                    JSONObject meta = new JSONObject();
                    meta.put("stamp", stamp);
                    meta.put("fetched", fetchedAtMs);
                    // Meta goes into staging first, so c/ appears complete, with meta, in one
                    // rename.
                    storeBytes(new File(dir, META), meta.toString().getBytes(UTF8));

                    File itemDir = dir.getParentFile();
                    File committed = new File(itemDir, COMMITTED);
                    // The "o-" prefix lets a later sweep collect this dir if the delete below
                    // fails or the process dies mid-swap.
                    File old = new File(itemDir, "o-" + System.nanoTime());
                    // A first commit has nothing to displace.
                    if (committed.exists() && !committed.renameTo(old)) {
                        deleteTree(dir); // can't displace the old commit -> keep it, bail
                        return false;
                    }
                    // c/ is briefly absent between the renames. Every reader takes LOCK, so none
                    // sees that gap.
                    if (!dir.renameTo(committed)) {
                        // With no previous commit, old does not exist and this rename moves
                        // nothing.
                        old.renameTo(committed); // promote back so a good commit survives
                        deleteTree(dir);
                        return false;
                    }
                    // Deleted only after the new commit is in place.
                    deleteTree(old);
                    return true;
                } catch (Throwable t) {
                    deleteTree(dir);
                    return false;
                }
            }
        }

        /** Drop the staging with no commit. */
        public void abandon() {
            synchronized (LOCK) {
                // Repeated calls, or a call after commit, do nothing.
                if (closed) return;
                closed = true;
                deleteTree(dir);
            }
        }

        public boolean isClosed() { synchronized (LOCK) { return closed; } }
    }

    /** A decoded resource from disk. */
    public static final class Entry {
        final int status;
        final String mime;
        final String encoding;
        final Map<String, String> headers;
        final byte[] body;
        final long fetched;

        public Entry(int status, String mime, String encoding, Map<String, String> headers,
              byte[] body, long fetched) {
            this.status = status;
            // Null fields are normalised so writeEntry and the byte cap can read them without
            // checks.
            this.mime = mime == null ? "" : mime;
            this.encoding = encoding == null ? "" : encoding;
            this.headers = headers == null ? new LinkedHashMap<String, String>() : headers;
            this.body = body == null ? new byte[0] : body;
            this.fetched = fetched;
        }
    }

    private static byte[] readAll(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            java.io.ByteArrayOutputStream out =
                    new java.io.ByteArrayOutputStream((int) Math.max(16, f.length()));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static void writeBytes(File target, byte[] bytes) throws IOException {
        // The temp file is a sibling, so the rename stays within one directory.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            out.flush();
        }
        // If the rename fails, for example because the target exists, the target is deleted and
        // the rename retried. Between the two, the target is briefly absent.
        if (!tmp.renameTo(target)) {
            // Retry once the existing target is removed.
            target.delete();
            if (!tmp.renameTo(target)) throw new IOException("rename failed");
        }
    }

    /** Read one entry (body + metadata) from an item dir, or null when incomplete. */
    private static Entry readEntry(File dir, String name) {
        try {
            File headersFile = new File(dir, name + ".h");
            File bodyFile = new File(dir, name + ".b");
            // Both files are required. A body written without its header reads as absent.
            if (!headersFile.isFile() || !bodyFile.isFile()) return null;
            JSONObject h = new JSONObject(new String(readAll(headersFile), UTF8));
            Map<String, String> headers = new LinkedHashMap<>();
            JSONObject hObj = h.optJSONObject("headers");
            if (hObj != null) {
                java.util.Iterator<String> it = hObj.keys();
                while (it.hasNext()) { String k = it.next(); headers.put(k, hObj.optString(k, "")); }
            }
            // A missing status reads as 200, and a missing fetch time as 0.
            return new Entry(h.optInt("status", 200), h.optString("mime", ""),
                    h.optString("encoding", ""), headers, readAll(bodyFile),
                    h.optLong("fetched", 0));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Delete every item not in {@code urls} on a background thread, logging the
     * result.
     */
    public static void retainAsync(final File filesDir, final Collection<String> urls) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    // A fresh instance is enough because LOCK is static.
                    PlantillaCache cache = new PlantillaCache(filesDir);
                    int dropped = cache.retain(urls);
                    if (dropped > 0)
                        AppLogger.i("PLANTILLA",
                                "offline copies dropped: " + dropped + " (no longer in the playlist)");
                }
            }, "plantilla-cache");
            // Daemon, so a pending cleanup does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignore) { }
    }

    /** Total bytes under {@code dir} — used to enforce {@link #MAX_COPY_BYTES}. */
    private static long sizeOf(File dir) {
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        long total = 0;
        for (File kid : kids) total += kid.isDirectory() ? sizeOf(kid) : kid.length();
        return total;
    }

    private static void sweep(File itemDir) {
        File[] kids = itemDir.listFiles();
        if (kids == null) return;
        long now = System.currentTimeMillis();
        for (File kid : kids) {
            String n = kid.getName();
            // Age comes from the dir's own lastModified, not from its contents.
            if ((n.startsWith("s-") || n.startsWith("o-")) && now - kid.lastModified() > STALE_MS) {
                deleteTree(kid);
            }
        }
    }

    private static void writeEntry(File itemDir, String name, Entry entry) throws IOException, JSONException {
        JSONObject h = new JSONObject();
        h.put("status", entry.status);
        h.put("mime", entry.mime);
        h.put("encoding", entry.encoding);
        h.put("fetched", entry.fetched);
        JSONObject hObj = new JSONObject();
        for (Map.Entry<String, String> e : entry.headers.entrySet()) hObj.put(e.getKey(), e.getValue());
        h.put("headers", hObj);
        // The body is written before the header, so the header's presence marks a complete entry
        // for readEntry.
        writeBytes(new File(itemDir, name + ".b"), entry.body);
        writeBytes(new File(itemDir, name + ".h"), h.toString().getBytes(UTF8));
    }

    /** Recursively delete {@code f} (file or tree). Best-effort; errors are swallowed. */
    public static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        // Children go first because File.delete fails on a non-empty directory.
        if (kids != null) for (File kid : kids) deleteTree(kid);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /** The shared lock guarding all cache state. */
    public static Object lock() { return LOCK; }

    /** The charset used for on-disk metadata. */
    public static Charset utf8() { return UTF8; }

    /** Write raw bytes atomically. */
    public static void storeBytes(File target, byte[] bytes) throws IOException {
        writeBytes(target, bytes);
    }

    /** Store an entry into an arbitrary item dir. */
    public static void storeEntry(File itemDir, String name, Entry entry) throws IOException, JSONException {
        writeEntry(itemDir, name, entry);
    }
}
