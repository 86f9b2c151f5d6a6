package valdalor.rds;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Policy core for content/USB: SHA-256 every admitted file, cached by
 * identity; a file with no verified digest matching its manifest is repudiated.
 */
final class UsbFileVerifier {

    /** Outcome of judging one file. Only {@link #OK} is admitted; the non-OK
     *  statuses are the repudiation reasons. {@link #PENDING} means
     *  the file is still being verified in the background. */
    public enum Verdict { OK, UNLISTED, AMBIGUOUS, BAD_HASH, UNREADABLE, PENDING }

    /** Predicate consulted for each file found during a directory walk. */
    public interface FileFilterFn {
        /** @param name bare file name (no path). */
        boolean accept(String name);
    }

    /** One judgement: the verdict plus the identity that was stat'd.
     *  {@code id} is null when the file was not stat'd or could not be read. */
    public static final class Judged {
        final Verdict verdict;
        final UsbFileIdentity id;
        public Judged(Verdict verdict, UsbFileIdentity id) {
            this.verdict = verdict; this.id = id;
        }
    }

    /** Optional per-file reporting hook, invoked at most once per
     *  (file, verdict) pair while that verdict is latched; null disables
     *  reporting. */
    public interface RejectionSink {
        /** @param verdict never {@link Verdict#OK} or {@link Verdict#PENDING}. */
        void rejected(File root, File f, Verdict verdict);
    }

    /** SHA-256 LRU cap. An evicted entry merely costs one re-hash the next time
     *  that file is judged, so eviction never lets anything through unhashed. */
    static final int CACHE_CAP = 8192;

    /** Attempts to get a stable identity/digest pair. */
    private static final int HASH_ATTEMPTS = 3;

    private final UsbFileIdentity.Provider ids;

    /** SHA-256 keyed by file identity. A different file, or the same path after
     *  a change to its identity, misses and gets hashed. */
    private final LinkedHashMap<UsbFileIdentity, String> digests =
            new LinkedHashMap<UsbFileIdentity, String>(64, 0.75f, true) {
                @Override public boolean removeEldestEntry(Map.Entry<UsbFileIdentity, String> e) {
                    return size() > CACHE_CAP;
                }
            };

    /** Hashing backend. */
    private final Executor background;

    private boolean batchHadOk;

    /** Identities currently hashing in the background.
     *  Guarded by {@code this}. */
    private final Set<UsbFileIdentity> queued = new HashSet<UsbFileIdentity>();

    /** path → identity exactly as audited when it was admitted; replaced as a
     *  whole (one volatile publish). */
    private volatile Map<String, UsbFileIdentity> admitted = Collections.emptyMap();

    private final Set<String> reported = new HashSet<String>();

    private volatile Runnable onNewlyVerified;

    public UsbFileVerifier(UsbFileIdentity.Provider ids, Executor background) {
        this.ids = ids; this.background = background;
    }

    /**
     * Judge one file, hashing it synchronously on a digest miss. The digest is
     * cached only while the file's identity stays stable around the read;
     * otherwise the file is reported unreadable.
     *
     * <p>Use {@link #checkOrQueue(File, File, UsbManifestFiles)} where hashing
     * must not block the calling thread.</p>
     */
    public Verdict checkNow(File usbRoot, File f, UsbManifestFiles mf) {
        return check(usbRoot, f, mf, false).verdict;
    }

    /**
     * Judge one file WITHOUT hashing on this thread. A digest miss enqueues
     * deduplicated background hashing and returns {@link Verdict#PENDING}.
     */
    public Verdict checkOrQueue(File usbRoot, File f, UsbManifestFiles mf) {
        return check(usbRoot, f, mf, true).verdict;
    }

    private Judged check(File usbRoot, File f, UsbManifestFiles mf, boolean deferred) {
        if (mf == null) return new Judged(Verdict.UNLISTED, null);
        final String rel = UsbManifestFiles.relativePath(usbRoot, f);
        final UsbManifestFiles.Status status = mf.status(rel);
        if (status == UsbManifestFiles.Status.UNLISTED) {
            return new Judged(Verdict.UNLISTED, null);
        }
        if (status == UsbManifestFiles.Status.AMBIGUOUS) {
            return new Judged(Verdict.AMBIGUOUS, null);
        }
        final UsbManifestFiles.Entry e = mf.get(rel);
        final UsbFileIdentity id = ids.of(f);  // null → unreadable
        if (id == null) return new Judged(Verdict.UNREADABLE, null);

        // Size mismatch is definitive without any hashing.
        if (e.size != -1 && id.size != e.size) return new Judged(Verdict.BAD_HASH, id);

        String hex;
        synchronized (this) { hex = digests.get(id); }
        if (hex == null) {
            if (deferred) {
                enqueue(id, f, e.sha256);
                return new Judged(Verdict.PENDING, id);
            }
            hashStable(f, id);
            synchronized (this) { hex = digests.get(id); }
            if (hex == null) return new Judged(Verdict.UNREADABLE, null);
        }
        return new Judged(sameDigest(hex, e.sha256) ? Verdict.OK : Verdict.BAD_HASH, id);
    }

    // ---- async pipeline ----------------------------------------------------

    /** Queue the file's identity for background hashing — at most one in-flight
     *  task per identity. */
    private void enqueue(final UsbFileIdentity id, final File f, final String expectedSha) {
        synchronized (this) { if (!queued.add(id)) return; }
        background.execute(new Runnable() {
            @Override public void run() { runEnqueue(f, id, expectedSha); }
        });
    }

    /** Hash, retire the identity from the queue and — only when that drained
     *  the queue after at least one matched digest — ask for a rescan.
     *  Mismatches,
     *  unreadables and torn reads therefore never start a listing cycle. The
     *  {@code finally} keeps the queue balanced on any throwable. */
    private void runEnqueue(File f, UsbFileIdentity id, String expectedSha) {
        boolean drained = false;
        try {
            String digest = hashStable(f, id);
            synchronized (this) { if (digest != null && sameDigest(digest, expectedSha)) batchHadOk = true; }
        } finally {
            synchronized (this) {
                queued.remove(id);
                if (queued.isEmpty() && batchHadOk) { drained = true; batchHadOk = false; }
            }
        }
        Runnable r = onNewlyVerified;
        if (drained && r != null) {
            try { r.run(); } catch (Throwable ignored) { /* broken hook must never kill the worker */ }
        }
    }

    /** Hash + cache the file's digest for ITS content identity, but only
     *  while the identity is read stable around the
     *  whole read — a torn hash is discarded, never cached or returned. */
    private String hashStable(File f, UsbFileIdentity id) {
        for (int pass = 0; pass < HASH_ATTEMPTS && id != null; pass++) {
            final String hex = sha256Hex(f);
            final UsbFileIdentity after = ids.of(f);
            if (hex != null && id.equals(after)) {
                synchronized (this) { digests.put(after, hex); }
                return hex;
            }
            id = after;  // changed mid-read → retry against the new identity
        }
        return null;
    }

    /** Constant-time hex compare. */
    private static boolean sameDigest(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(), b.getBytes());
    }

    /** SHA-256 of a file, lowercase hex, streamed; null on I/O error. */
    public static String sha256Hex(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[1 << 16];
            int n;
            while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    // ---- shared policy helpers ----------------------------------------------

    /** The production verifier. The worker is a lazily created minimum-priority
     *  daemon thread, so hashing never blocks exit. */
    private static volatile UsbFileVerifier shared;

    static Thread newVerifyThread(Runnable r) {
        final Thread t = new Thread(r, "UsbFileVerify");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }

    // Static forwarder to a private member, used by the task classes.
    static void runEnqueue(UsbFileVerifier v, File f, UsbFileIdentity id, String expectedSha) { v.runEnqueue(f, id, expectedSha); }

    public static UsbFileVerifier shared() {
        UsbFileVerifier s = shared;
        if (s != null) return s;
        synchronized (UsbFileVerifier.class) {
            if (shared == null) {
                ExecutorService worker = Executors.newSingleThreadExecutor(UsbFileVerifier::newVerifyThread);
                shared = new UsbFileVerifier(UsbFileIdentity.ANDROID, worker);
            }
            return shared;
        }
    }

    /** Lowercase hex of a digest, the manifest's textual form. */
    public static String toHex(byte[] d) {
        final char[] H = "0123456789abcdef".toCharArray();
        final char[] o = new char[d.length * 2];
        for (int i = 0; i < d.length; i++) {
            final int b = d[i] & 0xFF;
            o[2 * i]     = H[b >>> 4];
            o[2 * i + 1] = H[b & 0x0F];
        }
        return new String(o);
    }

    /** Depth-limited recursive walk collecting files whose names the filter
     *  accepts; every readable subdirectory is descended. */
    private static void walk(File d, FileFilterFn accept, int maxDepth, int depth, List<File> out) {
        if (d == null || depth > maxDepth || !d.isDirectory() || !d.canRead()) return;
        final File[] ch;
        try { ch = d.listFiles(); } catch (SecurityException se) { return; }
        if (ch == null) return;
        for (File c : ch) {
            if (c.isDirectory()) walk(c, accept, maxDepth, depth + 1, out);
            else if (c.isFile() && accept.accept(c.getName())) out.add(c);
        }
    }

    // ---- audit surface -------------------------------------------------------

    /** Collect the files under {@code dir} that the filter accepts and that judge
     *  {@link Verdict#OK}; every other file is passed to {@link #noteRejected}.
     *  The sink reports rejections (null = silent).
     *
     *  @param outIds if non-null, receives path → the identity audited for every
     *  ACCEPTED file — taken from the same judge call that accepted it, never
     *  from a fresh stat, so admission records exactly what was checked. */
    public List<File> collect(File usbRoot, File dir, UsbManifestFiles mf, boolean deferred,
                              int maxDepth, FileFilterFn accept, RejectionSink sink,
                              Map<String, UsbFileIdentity> outIds) {
        final List<File> all = new ArrayList<File>();
        walk(dir, accept, maxDepth, 0, all);
        final List<File> ok = new ArrayList<File>();
        for (File f : all) {
            Judged j = check(usbRoot, f, mf, deferred);
            if (j.verdict == Verdict.OK) {
                ok.add(f);
                if (outIds != null) outIds.put(f.getAbsolutePath(), j.id);
            } else {
                noteRejected(usbRoot, f, j.verdict, sink);
            }
        }
        return ok;
    }

    /** True while background hashing is in flight. */
    public synchronized boolean hasPending() {
        return !queued.isEmpty();
    }

    /** Report a (file, verdict) rejection at most once while that verdict is
     *  latched. */
    public void noteRejected(File usbRoot, File f, Verdict verdict, RejectionSink sink) {
        if (verdict == Verdict.OK || verdict == Verdict.PENDING) return;
        final String key = f.getAbsolutePath() + "|" + verdict;
        synchronized (reported) {
            if (!reported.add(key)) return;             // already reported
            // Anti-growth cap: clearing at the cap re-reports (≤ once per cap)
            // instead of letting the set grow without bound.
            if (reported.size() > CACHE_CAP) reported.clear();
        }
        if (sink != null) sink.rejected(usbRoot, f, verdict);
    }

    /** Re-report the same rejections on the next cycle. */
    public void clearReports() {
        synchronized (reported) { reported.clear(); }
    }

    // ---- play authorization ----

    /** The play gate: a path is playable iff no identity is recorded for it, OR the file
     *  still stats to the audited identity. A missing or different file does not match the
     *  recorded identity, so replacing the file at the same path fails closed. */
    public boolean playAllowed(String path) {
        if (path == null) return false;
        final UsbFileIdentity want = admitted.get(path);
        if (want == null) return true;
        return want.equals(ids.of(new File(path)));
    }

    /** Ask for a rescan cycle without a verification drain, through the same hook that
     *  newly verified digests use. */
    public void requestRescan() {
        final Runnable r = onNewlyVerified;
        if (r != null) {
            try { r.run(); } catch (Throwable ignored) { /* broken hook must never break play */ }
        }
    }

    /** Install exactly the identities the finished scan admitted. */
    public void setAdmitted(Map<String, UsbFileIdentity> ids) {
        admitted = ids == null ? Collections.<String, UsbFileIdentity>emptyMap()
                               : Collections.unmodifiableMap(new HashMap<String, UsbFileIdentity>(ids));
    }

    public void setOnNewlyVerified(Runnable r) { onNewlyVerified = r; }
}
