package valdalor.rds;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Resolves which content package the kiosk should serve offline.
 *
 * <p>Pure logic with a {@link Disk} seam; the app supplies the
 * filesystem-backed implementation.
 */
final class KioskOfflinePackage {
    /** Last package hash for which an on-disk copy was verified. */
    static final String PREF_VERIFIED_HASH = "kiosk_offline_verified_hash";
    /** Entry page that was verified on disk for that hash. */
    static final String PREF_VERIFIED_ENTRY = "kiosk_offline_verified_entry";
    /** Fallback entry when no entry is declared. */
    static final String DEFAULT_ENTRY = "index.html";

    /** Filesystem seam: does the entry page exist for the package hash? */
    public interface Disk {
        boolean has(String hash, String entry);
    }

    /** Empty pick: nothing is served offline. */
    static final KioskOfflinePackage NONE =
            new KioskOfflinePackage("", DEFAULT_ENTRY, false);

    final String hash;
    final String entry;
    /** True when the pick is the previously verified copy, not the live
     *  settings hash. */
    final boolean previous;

    private KioskOfflinePackage(String hash, String entry, boolean previous) {
        this.hash = hash;
        this.entry = entry;
        this.previous = previous;
    }

    /** Whether anything is to be served. */
    public boolean ready() { return !hash.isEmpty(); }

    /** Directory-safe package name: lowercase letters and digits only. */
    public static String dirName(String hash) {
        if (hash == null) return "";
        StringBuilder sb = new StringBuilder(hash.length());
        for (int i = 0; i < hash.length(); i++) {
            // For example, "Ab-12_C" becomes "ab12c"; non-ASCII letters are dropped.
            char c = Character.toLowerCase(hash.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
        }
        return sb.toString();
    }

    private static String entry(String e) {
        return (e == null || e.isEmpty()) ? DEFAULT_ENTRY : e;
    }

    private static boolean has(Disk disk, String hash, String entry) {
        try {
            return disk.has(hash, entry);
        } catch (Throwable t) {
            return false; // a failing disk check counts as missing
        }
    }

    /**
     * Picks the package to serve.
     *
     *  1. offline flag off, no hash from settings, or no disk -> {@link #NONE}
     *  2. no verified hash, or it equals the current one, and the current
     *     package exists on disk -> that package
     *  3. otherwise a verified package distinct from the current one, if it
     *     exists on disk -> flagged {@code previous}
     *  4. otherwise {@link #NONE}
     */
    public static KioskOfflinePackage pick(boolean offlineEnabled, String hash, String entry,
                                   String verifiedHash, String verifiedEntry, Disk disk) {
        String h = norm(hash);
        // Hashes are trimmed and lowercased first, so " ABC " and "abc" are the same package.
        if (!offlineEnabled || h.isEmpty() || disk == null) return NONE;
        String e = entry(entry);
        String vh = norm(verifiedHash);
        // When the verified hash equals the current one but that copy is missing on disk, the next
        // branch is skipped and NONE results.
        if (vh.isEmpty() || vh.equals(h)) {
            if (has(disk, h, e)) return new KioskOfflinePackage(h, e, false);
        }
        // The previous copy is a fallback only when its hash differs from the current one.
        if (!vh.isEmpty() && !vh.equals(h)) {
            String ve = entry(verifiedEntry);
            if (has(disk, vh, ve)) return new KioskOfflinePackage(vh, ve, true);
        }
        return NONE;
    }

    /**
     * True when a package is being served and its hash differs from the
     * current one, so a retry after a bundle error is worthwhile.
     */
    public static boolean retryAfterBundleError(String currentHash, KioskOfflinePackage served) {
        // served.hash was normalized by pick, so the current hash is normalized the same way
        // before comparing.
        return served != null && served.ready() && !served.hash.equals(norm(currentHash));
    }

    /** Keep (on prune) the live package and the last verified fallback. */
    public static Set<String> keepOnPrune(String currentHash, String verifiedHash) {
        Set<String> keep = new LinkedHashSet<>();
        // dirName is used rather than norm so the entries match on-disk directory names; equal
        // hashes collapse to one entry.
        String c = dirName(currentHash), v = dirName(verifiedHash);
        if (!c.isEmpty()) keep.add(c);
        if (!v.isEmpty()) keep.add(v);
        return keep;
    }

    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.US);
    }
}
