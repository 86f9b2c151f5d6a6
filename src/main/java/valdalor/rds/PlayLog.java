package valdalor.rds;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Durable play-event log.
 *
 * <p>Each finished play is appended as one NDJSON line to an app-private open file. After a fixed
 * number of events the open file is sealed into a batch; sealed batches wait in the same directory
 * until they are drained, and the oldest are dropped once the count or size bounds are exceeded.
 * Every record carries a {@code uid} derived from a per-process nonce and the play's coordinates.
 */
public final class PlayLog {

    private static final String TAG = "PLAYLOG";
    public static final String PREF_ENABLED = "playlog_enabled";

    /** Directory under the app-private files dir. */
    private static final String DIR = "playlog";
    /** The file currently accepting appends. A sealed batch is renamed to `<time>-<hex length>.ndjson`. */
    private static final String OPEN_FILE = "current.ndjson";

    /** Seal the open file after this many events so it can be uploaded in a bounded unit. */
    private static final int SEAL_AT_EVENTS = 200;
    /** Hard bounds on the disk usage of sealed batches. */
    private static final long MAX_BYTES = 4L * 1024 * 1024;
    private static final int MAX_FILES = 64;

    /** A shown duration beyond this is implausible and is not recorded. */
    static final long MAX_SHOWN_MS = 6L * 60 * 60 * 1000;

    /**
     * The play ledger. Pure and synchronisation-free: the caller serialises. Owns the two device
     * invariants - one active play at a time, and a start closes the previous play.
     */
    public static final class Ledger {

        /**
         * State of the one open play. endReason stays null until markEnd, start or stop sets it,
         * and it is reset on every start.
         */
        private boolean open;
        private int owner;
        private String kind, file, endReason;
        private long id, startMs, plannedMs;
        private boolean timed;

        public boolean isOpen() {
            return open;
        }

        public int openOwner() {
            return owner;
        }

        /** Records the end reason of the open play, if the caller owns it and none is set yet. */
        public void markEnd(int whoseOwner, String reason) {
            if (open && owner == whoseOwner && endReason == null) {
                endReason = reason;
            }
        }

        /**
         * Starts a play. Closes any previous one - as {@code REPLACED} when a DIFFERENT owner
         * starts over the top of an open play with no end reason yet, otherwise with the reason
         * already marked, or {@code ADVANCE}.
         */
        public Closed start(int ownerToken, String kindName, long itemId, String fileName,
                long nowMs, long scheduledMs, boolean isTimed) {
            Closed closedPrevious = null;
            if (open) {
                // Only a different owner turns an unmarked play into REPLACED. A restart by the
                // same owner falls through to ADVANCE in close().
                if (owner != ownerToken && endReason == null) {
                    endReason = END_REPLACED;
                }
                // Close before the fields below are overwritten, because close() reads the
                // previous play's fields.
                closedPrevious = close(nowMs);
            }
            open = true;
            owner = ownerToken;
            kind = kindName;
            id = itemId;
            file = fileName;
            startMs = nowMs;
            plannedMs = scheduledMs;
            timed = isTimed;
            // Clear the reason so a reason marked on the previous play never carries over to this
            // one.
            endReason = null;
            return closedPrevious;
        }

        /**
         * Stops a play. Only closes it when the caller is the open owner; a stale stop from a
         * previous owner is ignored so it cannot corrupt a newer play.
         */
        public Closed stop(int whoseOwner, long nowMs) {
            // A stop from an owner that no longer holds the play returns null and changes nothing.
            if (!open || owner != whoseOwner) {
                return null;
            }
            if (endReason == null) {
                endReason = END_STOP;
            }
            return close(nowMs);
        }

        private Closed close(long nowMs) {
            open = false;
            // Wall-clock difference, so it can be negative or huge if the clock is stepped. The
            // plausible flag below catches that.
            long shownMs = nowMs - startMs;
            String reason = endReason != null ? endReason : END_ADVANCE;
            // Only an unmarked end of a timed play with a planned length can become SHORT. A stop
            // or replace keeps its reason.
            if (END_ADVANCE.equals(reason) && timed && plannedMs > 0) {
                // 90% of plan, by integer division. For example, planned 30000 gives a threshold
                // of 27000, so 26999 ms shown is SHORT.
                long threshold = plannedMs - plannedMs / 10;
                if (shownMs < threshold) {
                    reason = END_SHORT;
                }
            }
            // "complete" is not produced anywhere in this class, so it can only arrive through
            // markEnd.
            boolean ok = "complete".equals(reason) || END_ADVANCE.equals(reason);
            boolean plausible = shownMs >= 0 && shownMs <= MAX_SHOWN_MS;
            return new Closed(kind, id, file, startMs, shownMs, plannedMs, reason, ok, plausible);
        }
    }

    /** A play that has finished and is ready to report. */
    public static final class Closed {
        final String kind, file, end;
        final long id, startMs, shownMs, plannedMs;
        final boolean ok, plausible;

        public Closed(String kind, long id, String file, long startMs, long shownMs,
                long plannedMs, String end, boolean ok, boolean plausible) {
            this.kind = kind;
            this.id = id;
            this.file = file;
            this.startMs = startMs;
            this.shownMs = shownMs;
            this.plannedMs = plannedMs;
            this.end = end;
            this.ok = ok;
            this.plausible = plausible;
        }
    }

    /** End reasons. */
    static final String END_ADVANCE = "advance";
    static final String END_STOP = "stop";
    static final String END_REPLACED = "replaced";
    static final String END_SHORT = "short";

    // ------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------

    private static final Ledger LEDGER = new Ledger();
    private static final AtomicInteger OWNERS = new AtomicInteger();
    /** Per-process nonce mixed into every play uid. */
    private static final String PROCESS_NONCE = UUID.randomUUID().toString();

    /**
     * Counted in memory only. After a process restart it begins at 0 even if the open file already
     * holds lines, so that file can collect up to 200 more before sealing.
     */
    private static int openEvents;

    private PlayLog() {
    }

    public static int newOwner() {
        return OWNERS.incrementAndGet();
    }

    public static synchronized void started(Context ctx, int owner, String kind, long id,
            String file, long plannedMs, boolean timed) {
        try {
            // Wall-clock time, because startMs is written to the record. The plausibility check
            // absorbs clock jumps.
            Closed closedPrevious =
                    LEDGER.start(owner, kind, id, basename(file), System.currentTimeMillis(),
                            plannedMs, timed);
            if (closedPrevious != null) {
                write(ctx, closedPrevious);
            }
        } catch (Throwable t) {
            // Every failure is swallowed so that logging can never break playback.
            AppLogger.w(TAG, "started() failed: " + t.getMessage());
        }
    }

    public static synchronized void markEnd(int owner, String reason) {
        LEDGER.markEnd(owner, reason);
    }

    public static synchronized void stopped(Context ctx, int owner) {
        try {
            Closed closed = LEDGER.stop(owner, System.currentTimeMillis());
            if (closed != null) {
                write(ctx, closed);
            }
        } catch (Throwable t) {
            // never propagate
        }
    }

    /**
     * Null gives "", so the record and its uid then carry an empty file name.
     */
    private static String basename(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private static void write(Context ctx, Closed c) {
        try {
            // The gate is read on every write and defaults to enabled. A failed read also counts
            // as enabled.
            if (!PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                    .getBoolean(PREF_ENABLED, true)) {
                return;
            }
        } catch (Throwable ignored) {
            // a failed gate read must not stop the play log.
        }
        // The ledger has already closed the play, so only the record is dropped.
        if (!c.plausible) {
            // Negative or overlong spans are not recorded.
            AppLogger.w(TAG, "implausible duration " + c.shownMs + "ms for " + c.file
                    + ", not recording");
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            // The nonce changes per process, so identical coordinates get the same uid within one
            // process and a different one after a restart.
            obj.put("uid", uidFor(PROCESS_NONCE, c.kind, c.id, c.file, c.startMs));
            obj.put("kind", c.kind);
            obj.put("id", c.id);
            obj.put("file", c.file);
            obj.put("start", c.startMs);
            obj.put("ms", c.shownMs);
            obj.put("planned", c.plannedMs);
            obj.put("end", c.end);
            obj.put("ok", c.ok);
            append(ctx, obj.toString());
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not record play of " + c.file + ": " + t.getMessage());
        }
    }

    /**
     * Play id: lowercase hex MD5 of the nonce and the play's own coordinates, so the same inputs
     * always produce the same id.
     */
    public static String uidFor(String nonce, String kind, long id, String file, long startMs) {
        String material = nonce + "|" + kind + "|" + id + "|" + file + "|" + startMs;
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(material.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // High nibble first, masked so that negative bytes still give one digit each. 16
                // bytes give 32 characters.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (Throwable neverMissing) {
            // MD5 is always present; fall back to a UUID rather than crash a path that must not throw.
            return UUID.randomUUID().toString().replace("-", "");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Storage - app-private append-only files.
    // ------------------------------------------------------------------------------------------

    private static void append(Context ctx, String line) throws IOException {
        Context appContext = ctx.getApplicationContext();
        File dir = new File(appContext.getFilesDir(), DIR);
        // The result is ignored. If the directory is missing, the stream below throws and write()
        // logs it.
        dir.mkdirs();
        File open = new File(dir, OPEN_FILE);
        try (FileOutputStream out = new FileOutputStream(open, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Forced to disk before counting, so a counted event survives a power loss.
            out.getFD().sync();
        }
        // Counted only after a successful write.
        openEvents++;
        if (openEvents >= SEAL_AT_EVENTS) {
            // seal() is synchronized on the same class, and the lock is reentrant because append
            // only runs under started/stopped.
            seal(appContext);
        }
        // Runs after every append, whether or not anything was sealed.
        prune(appContext);
    }

    /** Renames a non-empty open file to a sealed batch named `<time>-<hex length>.ndjson`. */
    public static synchronized void seal(Context ctx) {
        try {
            Context appContext = ctx.getApplicationContext();
            File dir = new File(appContext.getFilesDir(), DIR);
            File open = new File(dir, OPEN_FILE);
            if (!open.isFile() || open.length() == 0) {
                return;
            }
            // Time plus the low 16 bits of the length in hex. For example, 70000 bytes = 0x11170
            // gives "1170".
            File sealed = new File(dir, System.currentTimeMillis() + "-"
                    + Integer.toHexString((int) (open.length() & 0xffff)) + ".ndjson");
            // If the rename fails, the counter is not reset, so the next append tries to seal
            // again.
            if (open.renameTo(sealed)) {
                openEvents = 0;
                AppLogger.i(TAG, "sealed batch " + sealed.getName() + " (" + sealed.length()
                        + " bytes)");
            }
        } catch (Throwable t) {
            AppLogger.w(TAG, "seal failed: " + t.getMessage());
        }
    }

    /** Seals the open file when no sealed batch is waiting, so the uploader has something to drain. */
    public static synchronized void sealForUpload(Context ctx) {
        // Does not seal while batches are still waiting, so small batches are not cut on every
        // upload attempt.
        if (pending(ctx).length == 0) {
            seal(ctx);
        }
    }

    /** Sealed batches waiting to be uploaded, oldest first. */
    public static File[] pending(Context ctx) {
        File dir = new File(ctx.getApplicationContext().getFilesDir(), DIR);
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File parent, String name) {
                // Any .ndjson file other than the open one counts, not only names produced by
                // seal().
                return isSealedBatch(parent, name);
            }
        });
        // listFiles gives null when the directory does not exist yet.
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Ordered by modification time, not by the time in the name.
                return PlayLog.compareByModified(a, b);
            }
        });
        return files;
    }

    /** A sealed batch is any {@code .ndjson} file that is NOT the open append file. */
    public static boolean isSealedBatch(File f, String name) {
        return name.endsWith(".ndjson") && !name.equals(OPEN_FILE);
    }

    /** Oldest first by last-modified. */
    public static int compareByModified(File a, File b) {
        return Long.compare(a.lastModified(), b.lastModified());
    }

    private static void prune(Context ctx) {
        try {
            File[] files = pending(ctx);
            long total = 0;
            for (File f : files) {
                total += f.length();
            }
            int i = 0;
            // Drops oldest first until both bounds hold. For example, 70 batches under the byte
            // cap drop the first 6. The open file is not counted.
            while (i < files.length
                    && (files.length - i > MAX_FILES || total > MAX_BYTES)) {
                AppLogger.w(TAG, "play-event cap reached, dropping " + files[i].getName());
                total -= files[i].length();
                // The delete result is ignored, so the total assumes the bytes are gone.
                files[i].delete();
                i++;
            }
        } catch (Throwable ignored) {
            // pruning is best-effort
        }
    }

    /** Drops every queued event, sealed or still open. */
    public static synchronized void clear(Context ctx) {
        // Sealed batches first, then the open file, then the counter, so the next append starts a
        // fresh count.
        for (File f : pending(ctx)) {
            f.delete();
        }
        new File(new File(ctx.getApplicationContext().getFilesDir(), DIR), OPEN_FILE).delete();
        openEvents = 0;
        AppLogger.i(TAG, "queued play events cleared");
    }
}
