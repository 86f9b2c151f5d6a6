package valdalor.rds;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Scans local media from three kinds of sources:
 *  1. Playlist folder (user-selected)
 *  2. /PromoMedia internal dedicated folder (auto-created)
 *  3. External USB / removable storage volumes
 *
 *  - Restricted to 4 folder levels deep
 *  - Deduplicates by absolute path
 *  - Sorts results alphabetically (case-insensitive)
 */
public final class LocalMediaScanner {

    /**
     * Files in the walked root and up to four levels of subfolders below it are reached. For
     * example, root/a/b/c/d/x.mp4 is found, but root/a/b/c/d/e/x.mp4 is not.
     */
    private static final int MAX_DEPTH = 4;

    private static final String TAG = "LOCAL_SCAN";

    // Number of files the last scan picked up from removable volumes
    private static int lastUsbCount = 0;

    /** Dedicated external folder that is always scanned. */
    public static final String INTERNAL_FOLDER =
            Environment.getExternalStorageDirectory() + "/PromoMedia";

    /**
     * Well-known roots under which removable volumes are mounted. Every
     * readable subdirectory (minus EXCLUDED_NAMES) is offered as a
     * removable source.
     */
    private static final String[] EXTERNAL_ROOTS = {
            "/storage",
            "/mnt/media_rw",
            "/mnt/usb",
    };

    /** Names found under EXTERNAL_ROOTS that are not a user-visible
     *  USB volume (the primary volume and its aliases); they are never
     *  picked up by the generic USB scan. */
    private static final Set<String> EXCLUDED_NAMES = new HashSet<>(
            Arrays.asList("emulated", "self", "enc_emulated", "sdcard0", "sdcard", "internal_sd"));

    private LocalMediaScanner() {}

    /** True when {@code name} carries a playable media extension. */
    public static boolean isPlayableName(String name) {
        return hasAllowedExtension(name);
    }

    /** Reports one removable-media file that failed integrity checks. */
    public static void reportRejectedFile(Context context, File mountRoot, File file,
                                          UsbFileVerifier.Verdict verdict) {
        rejectFile(context, mountRoot, file, verdict);
    }

    /**
     * Intent that opens the system "Allow access to manage all files"
     * page for this package. Returns null on API < 30.
     */
    public static Intent buildAllFilesAccessIntent(Context context) {
        // ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION and the all-files grant exist only from
        // API 30, so older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        i.setData(Uri.parse("package:" + context.getPackageName()));
        // Required when the intent is started from a non-Activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Whether the app currently has the all-files-access grant. Returns
     * true on API < 30.
     */
    public static boolean hasAllFilesAccess() {
        // Below API 30 there is no all-files grant to ask for, so access is reported as present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        return Environment.isExternalStorageManager();
    }

    private static boolean hasAllowedExtension(String name) {
        return MediaTypes.isPlayable(name);
    }

    /** Whether at least one readable removable volume is mounted on this device. */
    public static boolean hasUsbVolume() {
        // Mounts listed in /proc/mounts are checked first; the directory probe below catches
        // volumes that the mount table does not list.
        if (!discoverRemovableMounts().isEmpty()) return true;
        for (String root : EXTERNAL_ROOTS) {
            for (File f : safeListDirs(new File(root))) {
                if (EXCLUDED_NAMES.contains(f.getName())) continue;
                // This is a literal path comparison. Unlike scan, it does not canonicalise paths
                // through isPrimaryVolume.
                if (f.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) continue;
                if (!f.canRead()) continue;
                return true;
            }
        }
        return false;
    }

    public static boolean isPlayableFile(String name) {
        return hasAllowedExtension(name);
    }

    /**
     * True when {@code file} is the device's primary (internal) volume,
     * lies inside it, or contains it. Compares canonical paths so
     * symlinks and trailing slashes don't cause a false negative.
     */
    private static boolean isPrimaryVolume(File file) {
        File primary = Environment.getExternalStorageDirectory();
        if (primary == null || file == null) return false;
        try {
            String f = file.getCanonicalPath();
            String p = primary.getCanonicalPath();
            if (f.equals(p)) return true;
            // The separator stops sibling prefixes from matching. With primary
            // /storage/emulated/0, the path /storage/emulated matches as a parent, but
            // /storage/emulated/01 does not match.
            return p.startsWith(f + File.separator)
                    || f.startsWith(p + File.separator);
        } catch (Exception e) {
            // Canonicalisation failed; fall back to a literal path comparison.
            return file.getAbsolutePath()
                    .equals(primary.getAbsolutePath());
        }
    }

    private static String labelForMount(String mount) {
        File f = new File(mount);
        String leaf = f.getName();
        String lower = mount.toLowerCase(Locale.ROOT);
        // The check is case-insensitive and looks anywhere in the path. /mnt/usb/sda1 becomes
        // "USB: sda1", while /storage/ABCD-1234 becomes "Removable: ABCD-1234".
        if (lower.contains("usb")) return "USB: " + leaf;
        return "Removable: " + leaf;
    }

    private static void rejectFile(Context ctx, File mountRoot, File file,
                                   UsbFileVerifier.Verdict verdict) {
        UsbSecurity.reportFileRejected(ctx, mountRoot, file, verdict);
    }

    // ─────────────────────────────────────────────────────────────
    // Scan
    // ─────────────────────────────────────────────────────────────

    public static int lastUsbFileCount() {
        return lastUsbCount;
    }

    /** One scannable location shown in the Source picker. App-level
     *  locations (Playlist folder, /PromoMedia, App private) come
     *  first, then USB / removable volumes. */
    public static final class Source {
        /** Human-readable label (shown in the spinner). */
        public final String label;
        /** Absolute path; empty string => "All sources" sentinel. */
        public final String path;
        public Source(String label, String path) {
            this.label = label;
            this.path = path;
        }
    }

    /**
     * Public list of locations the user may scan as a single source.
     * Always starts with {@link Source#label}="All sources" /
     * path="" so the caller can reset by selecting the first entry.
     * Removable entries are limited to readable directories.
     */
    public static List<Source> listOfflineSources(Context ctx, String playlistFolder) {
        ArrayList<Source> out = new ArrayList<>();
        // Holds exact path strings, so a location already offered is not listed again. The "All
        // sources" entry is never added, so its empty path cannot hide a real entry.
        Set<String> seen = new LinkedHashSet<>();
        out.add(new Source("All sources", ""));

        if (playlistFolder != null && !playlistFolder.isEmpty()) {
            out.add(new Source("Playlist folder", playlistFolder));
            seen.add(playlistFolder);
        }
        out.add(new Source("Internal: PromoMedia", INTERNAL_FOLDER));
        seen.add(INTERNAL_FOLDER);

        if (ctx != null) {
            File priv = ctx.getExternalFilesDir("PromoMedia");
            if (priv != null) {
                out.add(new Source("App private folder", priv.getAbsolutePath()));
                seen.add(priv.getAbsolutePath());
            }
        }

        // Discovered mounts (/proc/mounts, vold-backed).
        for (String mount : discoverRemovableMounts()) {
            // add() returns false for a path that is already present, so the first label given to
            // a path wins.
            if (seen.add(mount)) out.add(new Source(labelForMount(mount), mount));
        }

        // EXTERNAL_ROOTS shallow probe.
        for (String root : EXTERNAL_ROOTS) {
            for (File dir : safeListDirs(new File(root))) {
                if (EXCLUDED_NAMES.contains(dir.getName())) continue;
                if (dir.getAbsolutePath().equals(
                        Environment.getExternalStorageDirectory().getAbsolutePath())) continue;
                if (!dir.canRead()) continue;
                if (seen.add(dir.getAbsolutePath())) {
                    out.add(new Source(labelForMount(dir.getAbsolutePath()), dir.getAbsolutePath()));
                }
            }
        }
        return out;
    }

    /** Discovered external mounts. */
    public static List<String> removableMounts() {
        return discoverRemovableMounts();
    }

    /**
     * Enumerates removable / USB volumes from {@code /proc/mounts}:
     * vold-backed entries whose app-visible mount point lies under
     * {@code /mnt} or {@code /storage}, excluding the primary volume
     * and system-internal mount points, and limited to readable
     * directories.
     */
    private static List<String> discoverRemovableMounts() {
        ArrayList<String> out = new ArrayList<>();
        // Read once per call; each mount-table entry is compared against this path.
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = in.readLine()) != null) {
                // A mount-table line is "device mountpoint fstype options ...". Lines with fewer
                // than three fields are skipped.
                String[] parts = line.split("\\s+");
                if (parts.length < 3) continue;
                String source = parts[0];
                String mount = parts[1];
                // Only vold-managed block devices are considered removable here.
                if (!source.contains("/vold/")) continue;
                // Every check below uses the app-visible form of the mount point, not the raw one.
                String visible = Distribution.appVisibleMount(mount);
                if (!visible.startsWith("/mnt") && !visible.startsWith("/storage")) continue;
                if (visible.equals(primary)) continue;
                // These prefixes belong to the emulated primary storage or to system-internal
                // mounts, not to user volumes.
                if (visible.startsWith("/storage/emulated")) continue;
                if (visible.startsWith("/mnt/secure")) continue;
                if (visible.startsWith("/mnt/asec")) continue;
                if (visible.startsWith("/mnt/runtime")) continue;
                if (visible.startsWith("/mnt/expand")) continue;
                if (visible.startsWith("/mnt/appfuse")) continue;
                if (visible.startsWith("/mnt/obb")) continue;
                File d = new File(visible);
                if (!d.isDirectory() || !d.canRead()) continue;
                out.add(visible);
            }
        } catch (IOException ignored) {
            // Unreadable mount table: return what was collected so far.
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) {}
            }
        }

        return out;
    }

    /** Safe one-shot lister — returns subdirectories that are accessible. */
    private static File[] safeListDirs(File parent) {
        // This never returns null, so callers can iterate over the result directly.
        if (parent == null || !parent.isDirectory() || !parent.canRead()) return new File[0];
        try {
            File[] arr = parent.listFiles(new FileFilter() {
                @Override public boolean accept(File f) { return f.isDirectory(); }
            });
            return arr != null ? arr : new File[0];
        } catch (SecurityException e) {
            return new File[0];
        }
    }

    public static List<String> scan(Context ctx, String playlistFolder) {
        // One set is shared by every source, so a file reachable from two sources is kept once,
        // under the first source that finds it.
        HashSet<String> seenPaths = new HashSet<>();
        ArrayList<String> files   = new ArrayList<>();
        HashMap<String, UsbFileIdentity> usbIdentities = new HashMap<>();

        // 1. User-selected playlist folder. A folder on a removable mount is
        //    gated through the mount it belongs to.
        if (playlistFolder != null && !playlistFolder.isEmpty()) {
            walkMaybeRemovable(ctx, new File(playlistFolder), files, seenPaths, usbIdentities);
        }

        // 2. Dedicated PromoMedia internal folder (auto-created)
        File internal = new File(INTERNAL_FOLDER);
        // The result of mkdirs is not checked. If creation fails, walkUnique returns at once
        // because the path is not a directory.
        if (!internal.exists()) internal.mkdirs();
        walkUnique(internal, files, seenPaths, 0);

        // 2b. App-private external files folder.
        if (ctx != null) {
            File priv = ctx.getExternalFilesDir("PromoMedia");
            if (priv != null) {
                if (!priv.exists()) priv.mkdirs();
                walkUnique(priv, files, seenPaths, 0);
            }
        }

        // 3. External removable storage — discovery + USB security gate.
        int beforeUsb = files.size();

        // 3a. Mounts found in /proc/mounts.
        for (String mount : discoverRemovableMounts()) {
            walkGated(ctx, new File(mount), new File(mount),
                    files, seenPaths, usbIdentities);
        }

        // 3b. Shallow probe of EXTERNAL_ROOTS, skipping excluded names
        //     and the primary volume.
        for (String root : EXTERNAL_ROOTS) {
            File rootDir = new File(root);
            for (File v : safeListDirs(rootDir)) {
                if (EXCLUDED_NAMES.contains(v.getName())) continue;
                if (isPrimaryVolume(v)) continue;
                walkGated(ctx, v, v, files, seenPaths, usbIdentities);
            }
        }
        // This is the number of new paths added by steps 3a and 3b only.
        lastUsbCount = files.size() - beforeUsb;

        // Replace the verifier's admitted identities with the ones found by this scan.
        if (ctx != null) {
            // Skipped when ctx is null, which leaves the verifier's previous identities untouched.
            // The map also includes identities from a playlist folder on USB.
            UsbFileVerifier.shared().setAdmitted(usbIdentities);
        }

        // 4. Case-insensitive sort of the full paths.
        Collections.sort(files, String.CASE_INSENSITIVE_ORDER);

        AppLogger.i(TAG, "scan found " + files.size() + " files (" + lastUsbCount + " from USB)");
        return files;
    }

    /**
     * USB security gate. Asks {@link UsbSecurity} whether the mount may
     * be walked; legacy admissions without a file list are walked
     * directly, otherwise files are collected through
     * {@link UsbFileVerifier}, which may keep verifying in the background.
     */
    private static void walkGated(Context ctx, File mountRoot, File subPath,
                                  List<String> files, Set<String> seenPaths,
                                  Map<String, UsbFileIdentity> usbIdentities) {
        long gateStart = SystemClock.uptimeMillis();
        UsbSecurity.Admission admission = UsbSecurity.admitMount(ctx, mountRoot);
        // LEGACY admissions are not timed in the log.
        if (admission != UsbSecurity.Admission.LEGACY) {
            AppLogger.i(TAG, "USB gate " + admission.result + " in "
                    + (SystemClock.uptimeMillis() - gateStart) + " ms");
        }
        if (!admission.allowed) {
            return;
        }

        // A null file list means the admission carries no per-file record. The subtree is walked
        // without the verifier, using the usual depth limit.
        if (admission.files == null) {
            walkUnique(subPath, files, seenPaths, 0);
            return;
        }

        // Identities are gathered separately and merged only after collect returns. A mount whose
        // check throws therefore contributes neither files nor identities.
        HashMap<String, UsbFileIdentity> admittedInMount = new HashMap<>();
        List<File> verified;
        UsbFileVerifier shared;
        // Any failure, including an Error, skips this mount only; the rest of the scan continues.
        try {
            shared = UsbFileVerifier.shared();
            verified = shared.collect(
                mountRoot,
                subPath,
                admission.files,
                true,
                MAX_DEPTH,
                new MultiCallbackAdapter(3),
                new RebootCallbackAdapter(ctx, 0),
                admittedInMount);
        } catch (Throwable t) {
            AppLogger.e(TAG, "USB " + mountRoot + " skipped after an error while checking its files: " + t);
            return;
        }

        usbIdentities.putAll(admittedInMount);
        for (File f : verified) {
            String p = f.getAbsolutePath();
            if (seenPaths.add(p)) files.add(p);
        }
        if (shared.hasPending()) {
            AppLogger.i(TAG, "USB " + mountRoot + ": verifying files in the background");
        }
    }

    /**
     * Paths on a known removable volume go through {@link #walkGated};
     * other directories are walked directly.
     */
    private static void walkMaybeRemovable(Context ctx, File dir,
                                            List<String> files, Set<String> seenPaths,
                                            Map<String, UsbFileIdentity> usbIdentities) {
        // Without a context, the gate is never consulted and the folder is walked directly.
        String mount = ctx == null ? null : UsbSecurity.removableMountFor(dir.getAbsolutePath());
        if (mount == null) {
            walkUnique(dir, files, seenPaths, 0);
            return;
        }
        walkGated(ctx, new File(mount), dir, files, seenPaths, usbIdentities);
    }

    /** Recursive walk + dedup, up to MAX_DEPTH levels below {@code dir}. */
    private static void walkUnique(File dir, List<String> files, Set<String> seenPaths, int depth) {
        // depth > MAX_DEPTH bounds the recursion. This also stops symlinked folder loops, since
        // isDirectory follows links.
        if (dir == null || !dir.isDirectory() || !dir.canRead() || depth > MAX_DEPTH) return;
        File[] contents;
        try {
            // listFiles returns null on an I/O error or when the directory cannot be listed.
            contents = dir.listFiles();
            if (contents == null) return;
        } catch (SecurityException e) {
            return;
        }
        for (File f : contents) {
            if (f.isDirectory()) {
                walkUnique(f, files, seenPaths, depth + 1);
            } else if (f.isFile() && hasAllowedExtension(f.getName())) {
                String p = f.getAbsolutePath();
                if (seenPaths.add(p)) files.add(p);
            }
        }
    }

    /** 0-arg variant: no context, no playlist folder */
    public static List<String> scan() { return scan(null, null); }

    /** Variant without playlist folder */
    public static List<String> scan(Context ctx) {
        return scan(ctx, null);
    }

    /**
     * Scans only {@code pinnedPath} when it is given (USB paths still
     * require admission by {@link UsbSecurity}); otherwise falls back
     * to {@link #scan(Context, String)}.
     */
    public static List<String> scan(Context ctx, String playlistFolder, String pinnedPath) {
        // A pinned path replaces every other source. playlistFolder is used only when no pinned
        // path is given.
        if (pinnedPath != null && !pinnedPath.isEmpty()) {
            if (!UsbSecurity.pathAllowed(ctx, pinnedPath)) {
                AppLogger.w(TAG, "scan(pinned) blocked by USB security: " + pinnedPath);
                // A blocked pinned scan returns an empty list and reports no USB files.
                lastUsbCount = 0;
                return new ArrayList<>();
            }
            HashSet<String> seenPaths = new HashSet<>();
            ArrayList<String> files   = new ArrayList<>();
            HashMap<String, UsbFileIdentity> usbIdentities = new HashMap<>();
            walkMaybeRemovable(ctx, new File(pinnedPath), files, seenPaths, usbIdentities);
            if (ctx != null) UsbFileVerifier.shared().setAdmitted(usbIdentities);
            Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
            // Always reported as 0 for pinned scans, even when the pinned path lies on a removable
            // volume.
            lastUsbCount = 0;
            AppLogger.i(TAG, "scan(pinned=" + pinnedPath + ") found " + files.size() + " files");
            return files;
        }
        return scan(ctx, playlistFolder);
    }
}
