package valdalor.rds;

import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Identity of a regular file by path, mount id, device, inode, size and timestamps, used to detect a
 * same-path file replaced by different content.
 */
final class UsbFileIdentity {
    /**
     * Mount changes such as USB attach or detach can go unseen by the cached lookup for up to this
     * long.
     */
    private static final long MOUNTINFO_TTL_MS = 2000L;
    private static List<String[]> mountInfoCache;
    private static long mountInfoReadAt;

    /** Resolves a UsbFileIdentity for a given path, or null if it cannot be observed. */
    public interface Provider {
        UsbFileIdentity of(File file);
        String mountToken(File ancestorDir);
    }

    /** Provider backed by android.system.Os. */
    static final Provider ANDROID = new Provider() {
        @Override
        public UsbFileIdentity of(File file) {
            if (file == null) return null;
            try {
                String path = file.getAbsolutePath();
                // lstat does not follow symlinks, so a symlink is not a regular file here and
                // yields null.
                StructStat st = Os.lstat(path);
                if (!OsConstants.S_ISREG(st.st_mode)) return null;
                return new UsbFileIdentity(path, mountIdFor(path), st.st_dev, st.st_ino,
                        st.st_size, mtimeNs(st), ctimeNs(st));
            } catch (Throwable ignored) {
                return null;
            }
        }

        @Override
        public String mountToken(File ancestorDir) {
            if (ancestorDir == null) return null;
            try {
                String path = ancestorDir.getAbsolutePath();
                // stat follows symlinks, so a linked directory gives the target's token.
                StructStat st = Os.stat(path);
                if (!OsConstants.S_ISDIR(st.st_mode)) return null;
                // The token is "mountId:dev:ino", with mountId -1 when no entry matches. It is
                // scanned fresh, not from the cache.
                return mountIdFor(path, mountInfoList()) + ":" + st.st_dev + ":" + st.st_ino;
            } catch (Throwable ignored) {
                return null;
            }
        }
    };

    // st_mtim/st_ctim are only read on API 27+; older levels fall back to whole seconds.
    private static long mtimeNs(StructStat st) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && st.st_mtim != null) {
            // For example, tv_sec 1 and tv_nsec 500 give 1_000_000_500.
            return st.st_mtim.tv_sec * 1_000_000_000L + st.st_mtim.tv_nsec;
        }
        return st.st_mtime * 1_000_000_000L;
    }
    private static long ctimeNs(StructStat st) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && st.st_ctim != null) {
            return st.st_ctim.tv_sec * 1_000_000_000L + st.st_ctim.tv_nsec;
        }
        return st.st_ctime * 1_000_000_000L;
    }

    /**
     * Returns the mount point ID of the most specific (longest) entry in /proc/self/mountinfo whose
     * mount point path is an ancestor of `path` (or equal to it), or -1 if nothing matches. The parsed
     * mountinfo is cached for MOUNTINFO_TTL_MS.
     *
     * Matches on a "mount point path followed by a '/' boundary" (or equality) check, not a bare
     * startsWith(), so a mount point like /mnt/media_rw/USB1 does not match /mnt/media_rw/USB10.
     */
    public static long mountIdFor(String path) {
        // Both static cache fields are read and written together under this lock.
        synchronized (UsbFileIdentity.class) {
            long now = System.currentTimeMillis();
            // A clock that moved backwards also forces a reread; otherwise the stale list would be
            // kept until the clock caught up.
            if (mountInfoCache == null || now - mountInfoReadAt > MOUNTINFO_TTL_MS || now < mountInfoReadAt) {
                mountInfoCache = readMountInfo();
                mountInfoReadAt = now;
            }
            return mountIdFor(path, mountInfoCache);
        }
    }

    /** One uncached /proc/self/mountinfo scan that callers can reuse for several lookups. */
    public static List<String[]> mountInfoList() {
        return readMountInfo();
    }

    /** Same as the String overload, but against a caller-supplied, already-scanned list. */
    public static long mountIdFor(String path, List<String[]> mounts) {
        long bestId = -1;
        int bestLen = -1;

        for (String[] m : mounts) {
            String mountPoint = m[1];
            boolean match = path.equals(mountPoint)
                    || (mountPoint.equals("/")
                        ? path.startsWith("/")
                        : path.startsWith(mountPoint + "/"));
            // The longest matching mount point wins, and ties keep the first one listed.
            // "/mnt/media_rw/USB1/a.mp4" matches both "/" and "/mnt/media_rw/USB1"; the latter
            // wins.
            if (match && mountPoint.length() > bestLen) {
                try {
                    // A line with a non-numeric id is skipped and leaves bestLen unchanged.
                    bestId = Long.parseLong(m[0]);
                    bestLen = mountPoint.length();
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return bestId;
    }

    public static long mtimeNsOf(StructStat st) { return mtimeNs(st); }
    public static long ctimeNsOf(StructStat st) { return ctimeNs(st); }

    /**
     * Parses one /proc/self/mountinfo line and returns {mountIdString, mountPoint} (or null if the line
     * is malformed). mountinfo's plain-space-separated format is only safe here because mount-point
     * paths with raw whitespace are escaped as octal (\040 for a space), so a plain " " split can't be
     * fooled by such a path.
     */
    public static String[] parseMountInfoLine(String line) {
        if (line == null) return null;
        String[] fields = line.split(" ");
        if (fields.length < 5) return null;
        // mountinfo also has a variable-length optional-fields section before the "-" separator; only
        // fields[0] (mount id) and fields[4] (mount point) are used here, both from the fixed fields.
        return new String[] { fields[0], unescapeOctal(fields[4]) };
    }

    private static List<String[]> readMountInfo() {
        List<String[]> result = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/mountinfo"))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] parsed = parseMountInfoLine(line);
                if (parsed != null) result.add(parsed);
            }
        } catch (Throwable ignored) {
            // A read failure keeps the rows read so far.
        }
        return result;
    }

    private static String unescapeOctal(String s) {
        if (s.indexOf('\\') < 0) return s;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only a backslash followed by three octal digits is decoded. For example, "USB\0401"
            // becomes "USB 1". Any other backslash is kept as is.
            if (c == '\\' && i + 3 < s.length()) {
                String oct = s.substring(i + 1, i + 4);
                if (oct.matches("[0-7]{3}")) {
                    out.append((char) Integer.parseInt(oct, 8));
                    i += 3;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Two identities are equal only when every field matches. A same-path file replaced on the
     * same mount differs in inode, size or a timestamp.
     */
    final String path;
    final long mountId;
    final long dev;
    final long ino;
    final long size;
    final long mtimeNs;
    final long ctimeNs;

    public UsbFileIdentity(String path, long mountId, long dev, long ino, long size, long mtimeNs, long ctimeNs) {
        this.path = path;
        this.mountId = mountId;
        this.dev = dev;
        this.ino = ino;
        this.size = size;
        this.mtimeNs = mtimeNs;
        this.ctimeNs = ctimeNs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UsbFileIdentity)) return false;
        UsbFileIdentity other = (UsbFileIdentity) o;
        return mountId == other.mountId
                && dev == other.dev
                && ino == other.ino
                && size == other.size
                && mtimeNs == other.mtimeNs
                && ctimeNs == other.ctimeNs
                && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        // The hash covers a subset of the fields that equals compares, so equal identities always
        // hash alike.
        int r = path.hashCode();
        r = 31 * r + (int) (ino ^ (ino >>> 32));
        r = 31 * r + (int) (mtimeNs ^ (mtimeNs >>> 32));
        r = 31 * r + (int) (size ^ (size >>> 32));
        return r;
    }

    @Override
    public String toString() {
        return path + "{mnt=" + mountId + ",dev=" + dev + ",ino=" + ino + ",size=" + size
                + ",mtime=" + mtimeNs + ",ctime=" + ctimeNs + "}";
    }
}
