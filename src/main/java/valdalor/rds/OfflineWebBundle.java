/*
 * Fetches a zip bundle over HTTP, checks its SHA-256 against the expected hash, and unpacks it
 * under the app's files directory so the kiosk can load it without a network. ensureAsync claims
 * the hash in a shared in-flight set and starts a worker thread running runEnsure. runEnsure
 * either finds the entry file already extracted, or downloads, verifies and unzips the bundle. On
 * success it records the hash and entry in default shared preferences and sends a signed ack;
 * after a fresh download it also prunes other bundle directories and may restart the browser
 * activity. The claim is released in runEnsure's finally, or in ensureAsync if the thread cannot
 * start.
 */
package valdalor.rds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Content package store: downloads a SHA-256-verified web bundle and extracts
 * it into app-private storage so it can be loaded without internet.
 * Layout: {filesDir}/offline_web/<hash dir>/...
 */
public class OfflineWebBundle {
    private static final String TAG = "OFFLINEWEB";
    private static final String ROOT = "offline_web";

    private OfflineWebBundle() {}

    /** Download/extract on a worker thread; skips bundles already present. */
    public static void ensureAsync(Context ctx, String url, String sha256, String entry) {
        // Missing inputs return silently; entry alone may be null or empty, and later defaults to
        // index.html.
        if (ctx == null || url == null || url.isEmpty() || sha256 == null || sha256.isEmpty()) return;
        // The application context is kept so the worker thread does not hold on to a caller's
        // Activity.
        final Context app = ctx.getApplicationContext();
        // Single-flight per bundle hash.
        if (!claim(sha256)) return;
        // Once the thread starts, runEnsure owns the claim and releases it; only a failed start
        // releases it here, so a later call can retry.
        try {
            new Thread(() -> runEnsure(app, url, sha256, entry), "offline-web-fetch").start();
        } catch (Throwable tw) {
            release(sha256);
            AppLogger.e(TAG, "ensure not started: " + tw.getMessage());
        }
    }

    // Bundle hashes with a fetch currently in progress.
    private static final java.util.Set<String> IN_FLIGHT = new java.util.HashSet<>();

    private static boolean claim(String sha) {
        synchronized (IN_FLIGHT) {
            // Set.add returns false when the key is already present, so a second caller for the
            // same bundle returns without starting a thread; the key is the same directory name
            // bundleDir uses.
            return IN_FLIGHT.add(safe(sha));
        }
    }

    private static void release(String sha) {
        synchronized (IN_FLIGHT) {
            IN_FLIGHT.remove(safe(sha));
        }
    }

    /**
     * Runs on the worker thread; every exit path, including exceptions, reaches the finally that
     * releases the claim.
     */
    static void runEnsure(Context ctx, String url, String sha256, String entry) {
        try {
            // An already extracted bundle is still recorded and acknowledged, but nothing is
            // pruned and the kiosk is not reloaded.
            if (isReady(ctx, sha256, entry)) {
                AppLogger.i(TAG, "bundle already present: " + sha256);
                recordVerified(ctx, sha256, entry);
                reportApplied(ctx, sha256);
                return;
            }
            if (download(ctx, url, sha256, entry)) {
                // Record the verified package and remove every bundle
                // directory that KioskOfflinePackage does not keep.
                String prev = recordVerified(ctx, sha256, entry);
                // prev is the hash stored before this call, or "" if none, so the kiosk package
                // logic can decide which older directory to keep besides the new one.
                pruneOthers(ctx, KioskOfflinePackage.keepOnPrune(sha256, prev));
                reportApplied(ctx, sha256); // explicit offline ACK
                maybeReloadForOffline(ctx);
            }
        } catch (Throwable t) {
            AppLogger.e(TAG, "ensure failed: " + t.getMessage());
        } finally {
            release(sha256);
        }
    }

    /**
     * In web mode with the {@code prefer_offline} policy, restart the kiosk
     * so it serves the freshly extracted bundle.
     */
    private static void maybeReloadForOffline(Context ctx) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
            // A missing kiosk_mode reads as "", so only an explicit "web" mode continues.
            if (!"web".equals(sp.getString("kiosk_mode", ""))) return;
            if (!KioskHomeRoute.PREFER_OFFLINE.equals(sp.getString("kiosk_offline_policy", KioskHomeRoute.FALLBACK_ONLY))) return;
            Intent intent = new Intent(ctx, KioskBrowserActivity.class);
            // NEW_TASK is needed to start an activity from a non-Activity context, and CLEAR_TASK
            // replaces the running kiosk task instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(intent);
            AppLogger.i(TAG, "reloaded kiosk to serve fresh offline bundle");
        } catch (Throwable t) {
            AppLogger.w(TAG, "offline reload failed: " + t.getMessage());
        }
    }

    /**
     * Returns the previously stored hash; commit writes synchronously on this worker thread before
     * pruning and the ack run.
     */
    private static String recordVerified(Context ctx, String sha256, String entry) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String prior = sp.getString("kiosk_offline_verified_hash", "");
        String ent = entry == null || entry.isEmpty() ? "index.html" : entry;
        // Writes only on a change; for example, prior "abc" with the same entry skips the write
        // and still returns "abc".
        if (!sha256.equals(prior) || !ent.equals(sp.getString("kiosk_offline_verified_entry", ""))) {
            sp.edit().putString("kiosk_offline_verified_hash", sha256)
                    .putString("kiosk_offline_verified_entry", ent).commit();
            AppLogger.i(TAG, "verified package: " + sha256
                    + (prior.isEmpty() ? "" : " (was " + prior + ")"));
        }
        return prior;
    }

    private static void pruneOthers(Context ctx, java.util.Set<String> keep) {
        File[] entries = rootDir(ctx).listFiles();
        // listFiles returns null when the offline_web root does not exist yet.
        if (entries == null) return;
        // A null or empty keep set deletes nothing rather than wiping every bundle.
        if (keep == null || keep.isEmpty()) return;
        for (File entry : entries) {
            // Only directories are pruned; loose files in the root are left alone.
            if (entry.isDirectory() && !keep.contains(entry.getName())) {
                deleteRecursive(entry);
            }
        }
    }

    /** Signed offline ack: which hash is locally applied. */
    private static void reportApplied(Context ctx, String sha256) {
        java.util.LinkedHashMap<String, String> extras = new java.util.LinkedHashMap<>();
        extras.put("offline_hash", sha256);
        KioskCommands.sendSignedEvent(ctx, "offline_ack", extras);
    }

    /** True when the extracted bundle for this hash is present on disk. */
    public static boolean isReady(Context ctx, String sha256, String entry) {
        return localEntry(ctx, sha256, entry) != null;
    }

    /** Local file:// target for the bundle's entry file, or null if absent. */
    public static File localEntry(Context ctx, String sha256, String entry) {
        if (sha256 == null || sha256.isEmpty()) return null;
        // The same index.html default as recordVerified, so the recorded entry and this lookup
        // agree.
        String e = (entry == null || entry.isEmpty()) ? "index.html" : entry;
        File f = new File(bundleDir(ctx, sha256), e);
        // Only existence is checked, not whether the path is a regular file.
        return f.exists() ? f : null;
    }

    public static File bundleDir(Context ctx, String sha256) {
        return new File(rootDir(ctx), safe(sha256));
    }

    private static File rootDir(Context ctx) {
        return new File(ctx.getFilesDir(), ROOT);
    }

    private static String safe(String sha256) {
        return KioskOfflinePackage.dirName(sha256);
    }

    /**
     * 80 × 1024 × 1024 = 83,886,080 bytes.
     */
    private static final long MAX_BYTES = 80L * 1024 * 1024; // 80 MB ceiling

    private static boolean download(Context ctx, String url, String sha256, String entry) {
        // The temporary zip lives in the cache directory and is deleted in the finally on every
        // path, success or failure.
        File tmp = new File(ctx.getCacheDir(), "offline_" + safe(sha256) + ".zip");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Milliseconds: 20 s to connect, 60 s for each read to produce data.
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            c.setRequestMethod("GET");
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) { AppLogger.w(TAG,"download HTTP " + code); return false; }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long total = 0; int n; byte[] buf = new byte[16384];
            try (InputStream in = c.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmp)) {
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    // The running total is checked before a chunk is hashed or written, so the
                    // download stops on the first 16 KB read that pushes the sum past 83,886,080
                    // bytes.
                    if (total > MAX_BYTES) { AppLogger.w(TAG,"bundle exceeds size ceiling"); return false; }
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            }
            String got = hex(md.digest());
            // hex emits lowercase digits, so the expected hash is lowercased in US locale before
            // the constant-time comparison.
            if (!HmacHelper.constantTimeEquals(got, sha256.toLowerCase(java.util.Locale.US))) {
                AppLogger.w(TAG,"sha256 mismatch: got " + got + " want " + sha256);
                return false; // never extract unverified content
            }
            File dest = bundleDir(ctx, sha256);
            // unzip empties and recreates the destination, so an earlier partial extraction for
            // this hash cannot survive.
            if (!unzip(tmp, dest)) return false;
            // A bundle that unpacks but lacks the entry file counts as a failure, although its
            // extracted files stay on disk.
            if (localEntry(ctx, sha256, entry) == null) {
                AppLogger.w(TAG,"entry '" + entry + "' missing after extract"); return false;
            }
            // Integer division, for example 1,500,000 bytes logs as 1464 KB.
            AppLogger.i(TAG,"bundle ready: " + sha256 + " (" + (total/1024) + " KB)");
            return true;
        } catch (Throwable t) {
            AppLogger.e(TAG,"download exception: " + t.getMessage());
            return false;
        } finally {
            if (c != null) c.disconnect();
            tmp.delete();
        }
    }

    private static boolean unzip(File zip, File destDir) {
        deleteRecursive(destDir);
        // mkdirs returns false when the directory already exists, so isDirectory decides the real
        // failure.
        if (!destDir.mkdirs() && !destDir.isDirectory()) { AppLogger.w(TAG,"cannot create bundle dir"); return false; }
        String destRoot;
        // The trailing separator stops a sibling such as ".../abc2" from passing the prefix test
        // for ".../abc"; the canonical form resolves ".." segments.
        try { destRoot = destDir.getCanonicalPath() + File.separator; } catch (Exception e) { return false; }
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e; byte[] b = new byte[16384];
            while ((e = zis.getNextEntry()) != null) {
                File out = new File(destDir, e.getName());
                if (!out.getCanonicalPath().startsWith(destRoot)) { // zip-slip guard
                    AppLogger.w(TAG,"zip-slip blocked: " + e.getName());
                    // Entries written before this one must not leave a bundle that isReady accepts.
                    deleteRecursive(destDir);
                    return false;
                }
                if (e.isDirectory()) { out.mkdirs(); }
                else {
                    File parent = out.getParentFile(); if (parent != null) parent.mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        // ZipInputStream.read returns -1 at the end of the current entry, not the
                        // whole archive.
                        int n; while ((n = zis.read(b)) != -1) fos.write(b, 0, n);
                    }
                }
                zis.closeEntry();
            }
            return true;
        } catch (Throwable t) {
            AppLogger.e(TAG,"unzip failed: " + t.getMessage());
            // The partial extraction is removed so isReady never accepts a half-written bundle.
            deleteRecursive(destDir);
            return false;
        }
    }

    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        // Children go first because File.delete fails on a non-empty directory; delete results are
        // ignored.
        if (f.isDirectory()) { File[] kids = f.listFiles(); if (kids != null) for (File k : kids) deleteRecursive(k); }
        f.delete();
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        // Formatter treats a negative byte as unsigned for %x, so -1 becomes "ff" and a 32-byte
        // digest gives 64 characters.
        for (byte x : d) sb.append(String.format(java.util.Locale.US, "%02x", x));
        return sb.toString();
    }
}
