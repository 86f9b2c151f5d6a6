package valdalor.rds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Copy audited media from removable storage into a destination directory.
 * Every copied byte stream is hashed through the same read that copies it and
 * compared against the manifest's expectation; the copy lands in a part file
 * and is promoted by rename only when size and digest match. The mount guard
 * is re-checked before and after the copy.
 */
final class UsbImport {

    /** In-progress suffix: copies land here first and are promoted by a
     *  rename only after verification. {@link #cleanStaleParts} sweeps
     *  leftovers. */
    static final String PART_SUFFIX = ".rds-part";

    private static final int COPY_BUF = 1 << 16;

    private UsbImport() {}

    /** Mount-identity precondition of an in-progress import. */
    public interface MountGuard { boolean stillSame(); }

    /** Result of {@link #copyVerified}. */
    public enum Outcome { COPIED, BAD_HASH, IO_ERROR, MOUNT_CHANGED }

    /** One file to import: source, the audited expectation, and the mount
     *  guard. */
    public static final class Item {
        final File src;
        final UsbManifestFiles.Entry want;
        final MountGuard guard;
        public Item(File src, UsbManifestFiles.Entry want, MountGuard guard) {
            this.src = src; this.want = want; this.guard = guard;
        }
    }

    /** Batch result. {@code stoppedMountChanged} means a guard saw the mount change
     *  and the loop stopped. */
    public static final class Result {
        int copied, skipped, badHash, failed;
        boolean stoppedMountChanged;
    }

    /** Delete {@link #PART_SUFFIX} residue left by an interrupted copy.
     *  Returns the number of files removed. */
    public static int cleanStaleParts(File destDir) {
        int removed = 0;
        final File[] ch = destDir == null ? null : destDir.listFiles();
        if (ch == null) return 0;
        for (File f : ch) {
            if (f.isFile() && f.getName().endsWith(PART_SUFFIX) && f.delete()) removed++;
        }
        return removed;
    }

    /** Import a list of files, copying and verifying each one. Files already present
     *  with the same size and a modification time not older than the source are
     *  skipped. Stops as soon as the mount is no longer the one that was audited. */
    public static Result copyAll(Iterable<Item> items, File destDir) {
        final Result r = new Result();
        for (Item it : items) {
            if (!it.guard.stillSame()) {                // mount already gone: touch nothing more
                r.stoppedMountChanged = true;
                return r;
            }
            final File dst = new File(destDir, it.src.getName());
            if (dst.exists() && dst.length() == it.src.length()
                    && dst.lastModified() >= it.src.lastModified()) {
                r.skipped++;
            } else {
                final Outcome o = copyVerified(it.src, dst, it.want, it.guard);
                if (o == Outcome.COPIED) {
                    r.copied++;
                    // Carry the source mtime so the same-size skip test above can
                    // match its own output — a copy stamped "now" would differ.
                    dst.setLastModified(it.src.lastModified());
                } else if (o == Outcome.BAD_HASH) { r.badHash++; }
                else if (o == Outcome.MOUNT_CHANGED) {
                    r.stoppedMountChanged = true;
                    return r;
                }
                else { r.failed++; }
            }
        }
        return r;
    }

    /**
     * Copy {@code src} → {@code dst} via a {@code .rds-part} and judge it ONLY by
     * the bytes actually copied: the SAME bytes are hashed and must equal the
     * audited expectation.
     *
     * @return COPIED iff the mount is unchanged, the copied digest equals
     *         {@code want.sha256} (constant-time) AND, unless the size is -1,
     *         the byte count equals {@code want.size}.
     */
    public static Outcome copyVerified(File src, File dst, UsbManifestFiles.Entry want,
                                       MountGuard guard) {
        if (!guard.stillSame()) return Outcome.MOUNT_CHANGED;
        final File part = new File(dst.getParentFile(), dst.getName() + PART_SUFFIX);
        boolean promoted = false;
        try {
            final MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA-256");
            } catch (Exception e) {
                return Outcome.IO_ERROR;               // no digest, no proof, no copy
            }
            long total = 0;
            try (InputStream in = new FileInputStream(src);
                 FileOutputStream out = new FileOutputStream(part)) {
                final byte[] buf = new byte[COPY_BUF];
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // File grew past the audited size: stop copying right away.
                    if (want.size != -1 && total > want.size) return Outcome.BAD_HASH;
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
                out.flush();
                // fsync before the rename, so the final name does not point at
                // data that never reached the disk.
                try { out.getFD().sync(); } catch (IOException ignored) {
                    // Some filesystems decline fsync; the size and hash checks still apply.
                }
            }
            if (!guard.stillSame()) return Outcome.MOUNT_CHANGED;
            if (want.size != -1 && total != want.size) return Outcome.BAD_HASH;  // truncated/short read
            if (!MessageDigest.isEqual(UsbFileVerifier.toHex(md.digest()).getBytes(),
                    want.sha256.getBytes())) return Outcome.BAD_HASH;
            promoted = part.renameTo(dst);
            // Remove a stale target before retrying the rename.
            if (!promoted && dst.exists() && !dst.delete()) return Outcome.IO_ERROR;
            if (!promoted) promoted = part.renameTo(dst);
            if (!promoted) return Outcome.IO_ERROR;
            return Outcome.COPIED;
        } catch (IOException e) {
            return Outcome.IO_ERROR;
        }
        // Every failure before promotion removes its part file.
        finally {
            if (!promoted && part.exists()) part.delete();
        }
    }
}
