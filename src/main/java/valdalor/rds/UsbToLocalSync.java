/*
 * Mirrors playable media from removable volumes into one local folder. syncIfEnabled checks the
 * preferences and starts doSync on a background thread. doSync scans each eligible mount and keeps
 * only the files that the USB security manifest lists. It then deletes local playable files whose
 * names are absent from that plan and hands the plan to UsbImport.copyAll. Each volume gets a
 * MountGuard that compares its identity token from before the walk with a fresh one; the guards
 * are checked before any local deletion, and each planned item carries its volume's guard into the
 * copy.
 */
package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UsbToLocalSync {

    /**
     * Boolean preference that switches the sync on; syncIfEnabled reads it with a default of
     * false.
     */
    public static final String PREF = "usb_sync_local";
    private static final String TAG = "UsbSync";
    private UsbToLocalSync() {
    }

    /**
     * Runs synchronously on the calling thread. It returns without touching local files when the
     * folder cannot be created, nothing passes the manifest, or a volume changed before deletion
     * starts.
     */
    static void doSync(Context app, String localDir) {
        File target = new File(localDir);
        AppLogger.i(TAG, "sync start: localDir=" + target.getAbsolutePath()
                + " exists=" + target.exists() + " canWrite=" + target.canWrite());
        // mkdirs is tried only when the folder is missing, and its failure aborts the whole sync.
        if (!target.exists() && !target.mkdirs()) {
            AppLogger.e(TAG, "could not create local dir " + localDir);
            return;
        }
        // Drop partial files left by an interrupted copy before scanning.
        final int staleRemoved = UsbImport.cleanStaleParts(target);
        if (staleRemoved > 0) {
            AppLogger.i(TAG, "removed " + staleRemoved + " partial file(s) from an interrupted copy");
        }

        List<UsbImport.Item> items = new ArrayList<>();
        // One identity guard per accepted volume, so a swapped drive can be detected.
        List<UsbImport.MountGuard> mountGuards = new ArrayList<>();
        List<String> mounts = LocalMediaScanner.removableMounts();
        AppLogger.i(TAG, "mounts considered: " + mounts);
        int unlistedRejected = 0;
        for (String mount : mounts) {
            // Plain string prefix test: a mount holding the target folder is skipped, so local
            // copies are never scanned as sources.
            if (localDir.startsWith(mount)) {
                AppLogger.i(TAG, "skipping mount that contains localDir: " + mount);
                continue;
            }
            File mountDir = new File(mount);
            // Capture the volume identity before the walk.
            String identity = UsbFileIdentity.ANDROID.mountToken(mountDir);
            // Without a token no guard can be built, so the volume is skipped rather than imported
            // unguarded.
            if (identity == null) {
                AppLogger.w(TAG, "skipping mount with no readable identity: " + mount);
                continue;
            }
            // USB security admission: whether the volume may be imported, and its manifest files.
            UsbSecurity.Admission admission = UsbSecurity.admitImport(app, mountDir);
            // A null file list is handled like a refusal.
            if (!admission.allowed || admission.files == null) {
                AppLogger.w(TAG, "skipping mount blocked by USB security: " + mount);
                continue;
            }
            // The guard checks that the same volume is still mounted here.
            // Compares the token captured before the walk with a fresh one; a different or null
            // token means the volume changed.
            UsbImport.MountGuard guard = () ->
                    identity.equals(UsbFileIdentity.ANDROID.mountToken(mountDir));
            mountGuards.add(guard);
            List<File> found = new ArrayList<>();
            walk(mountDir, found);
            for (File src : found) {
                // The path relative to the mount root is the manifest lookup key.
                String logical = UsbManifestFiles.relativePath(mountDir, src);
                UsbManifestFiles.Entry entry = admission.files.get(logical);
                // An unlisted file is counted and reported to the verifier. The manifest status
                // picks AMBIGUOUS or UNLISTED, and the callback forwards the rejection to
                // UsbSecurity.
                if (entry == null) {
                    unlistedRejected++;
                    UsbFileVerifier.shared().noteRejected(mountDir, src,
                            admission.files.status(logical)
                                    == UsbManifestFiles.Status.AMBIGUOUS
                            ? UsbFileVerifier.Verdict.AMBIGUOUS
                            : UsbFileVerifier.Verdict.UNLISTED,
                            (rejectedMount, rejectedSrc, verdict) ->
                                    UsbSecurity.reportFileRejected(app, rejectedMount, rejectedSrc, verdict));
                    continue;
                }
                // Each item carries its volume's guard so the copy can check the volume again.
                items.add(new UsbImport.Item(src, entry, guard));
            }
        }
        AppLogger.i(TAG, "USB media files planned: " + items.size()
                + " (refused unlisted: " + unlistedRejected + ")");
        if (items.isEmpty()) {
            AppLogger.i(TAG, "no verified USB media found — sync no-op");
            return;
        }

        // Pre-copy remount guard.
        for (UsbImport.MountGuard g : mountGuards) {
            // A token that now differs or reads as null stops the sync here, before any deletion
            // or copy.
            if (!g.stillSame()) {
                AppLogger.w(TAG, "USB volume changed before the sync started"
                        + " — stopping, nothing changed");
                return;
            }
        }

        // Delete local playable files that are no longer on the stick.
        Set<String> keep = new HashSet<>();
        // Only bare names are kept, so depth on the stick is flattened. For example, /a/song.mp3
        // and /b/song.mp3 both keep a local "song.mp3".
        for (UsbImport.Item it : items) keep.add(it.src.getName());
        File[] local = target.listFiles();
        int deleted = 0;
        if (local != null) {
            for (File f : local) {
                // Only top-level regular files with a playable name are deleted; subfolders and
                // other files stay.
                if (f.isFile() && LocalMediaScanner.isPlayableFile(f.getName()) && !keep.contains(f.getName())) {
                    if (f.delete()) deleted++;
                    else AppLogger.w(TAG, "could not delete " + f.getAbsolutePath());
                }
            }
        }

        // copyAll reports copied, skipped, bad-hash and failed counts, and whether a volume change
        // stopped it.
        UsbImport.Result result = UsbImport.copyAll(items, target);
        if (result.stoppedMountChanged) {
            AppLogger.w(TAG, "USB volume changed during the copy — stopped;"
                    + " no partial file was kept");
        }
        if (result.badHash > 0) {
            AppLogger.w(TAG, result.badHash + " USB file(s) did not match the"
                    + " manifest and were not copied");
        }
        AppLogger.i(TAG, "sync complete: copied=" + result.copied + " deleted=" + deleted
                + " skipped=" + result.skipped + " bad_hash=" + result.badHash
                + " failed=" + result.failed);

        // The counts go into final locals for the lambda. The toast is posted to the main looper
        // because doSync runs on the worker thread.
        if (result.copied > 0 || deleted > 0) {
            final int copied = result.copied;
            final int removed = deleted;
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(app, app.getString(R.string.usb_sync_complete_fmt,
                            copied, removed), Toast.LENGTH_LONG).show());
        }
    }

    // Runs only in offline kiosk mode with a configured folder, off the main thread.
    public static void syncIfEnabled(Context ctx) {
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both are needed: the switch on and kiosk_mode exactly "offline"; missing values count as
        // off.
        if (!prefs.getBoolean(PREF, false) || !"offline".equals(prefs.getString("kiosk_mode", ""))) return;
        final String localDir = prefs.getString("folder_settings", "");
        if (localDir == null || localDir.isEmpty()) {
            AppLogger.w(TAG, "syncIfEnabled: no folder_settings — skipping");
            return;
        }
        // Each call starts a new thread named "UsbSync", so the caller never waits for file I/O.
        new Thread(() -> doSync(app, localDir), "UsbSync").start();
    }

    // Depth cap so deeply nested or looping directory trees cannot overflow the stack.
    static final int MAX_WALK_DEPTH = 6;

    /**
     * The walk starts at depth 0 on the mount root.
     */
    private static void walk(File dir, List<File> out) {
        walk(dir, out, 0);
    }

    private static void walk(File dir, List<File> out, int depth) {
        if (dir == null || !dir.isDirectory() || !dir.canRead()) return;
        // The root is depth 0 and its subfolders depth 1, so files down to six folder levels below
        // the root are collected. A folder at depth 7 returns at once.
        if (depth > MAX_WALK_DEPTH) return;
        File[] kids;
        try {
            // listFiles can throw SecurityException or return null; both end this branch quietly.
            kids = dir.listFiles();
        } catch (SecurityException e) {
            return;
        }
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) walk(k, out, depth + 1);
            else if (k.isFile() && LocalMediaScanner.isPlayableFile(k.getName())) out.add(k);
        }
    }
}
