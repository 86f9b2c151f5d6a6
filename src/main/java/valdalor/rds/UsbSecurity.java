package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsbSecurity {

    /** Outcome of checking a stick's manifest. */
    public enum Result {
        OK,
        NO_MANIFEST,     // no manifest: a plain folder of images
        BAD_SIG,         // has a manifest but the signature does not verify
        KEY_MISMATCH,    // signed, but with a key id this device does not hold
        FOREIGN_EMPRESA, // signed for another store
        NO_KEY,          // this device has no signing key
        BAD_MANIFEST,    // malformed manifest, or an error while checking it
        NO_PUBLIC_KEY,   // v2 manifest but this device has no public key adopted
        LEGACY_EXPIRED,  // v1 HMAC manifest but the legacy window has closed
        AWAITING_ACCESS  // the stick cannot be read yet: the operator has not
                         // allowed access to it
    }

    /** Keeps secure mode on once the legacy signing key has been retired. */
    static final String PREF_LATCHED = "usb_secure_latched";

    /** Public key adopted from the server, its id, and the server-sent
     *  deadline after which v1 (HMAC) sticks are no longer accepted. */
    static final String PREF_PUBLIC_KEY = "usb_public_key";
    static final String PREF_PUBLIC_KEY_ID = "usb_public_key_id";
    static final String PREF_LEGACY_UNTIL = "usb_legacy_hmac_until";

    /** Legacy v1 deadline used when the server has sent none. */
    static final long LEGACY_SUNSET_MS = 1806451200000L;

    static final String V1_MANIFEST_NAME = "manifest.json";
    static final String V2_SIG_NAME = "manifest.v2.sig";

    /**
     * Legacy-trust window check. With a server deadline the window is open
     * only before that deadline (and never for a non-positive one); without
     * one, it is open until LEGACY_SUNSET_MS.
     */
    public static boolean legacyWindowOpen(long nowMs, boolean havePin, long pinMs) {
        // With a server deadline the default sunset is ignored entirely. A deadline of 0 closes
        // the window at once, and a future deadline keeps it open even past LEGACY_SUNSET_MS. For
        // example, with pinMs=1000 the window is open at nowMs=999 and closed at nowMs=1000.
        return havePin ? (pinMs > 0 && nowMs < pinMs)
                       : nowMs < LEGACY_SUNSET_MS;
    }

    public static boolean legacyWindowOpen(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // contains() is used instead of a sentinel default, so a stored 0 counts as a deadline
        // that closes the window, not as "no deadline".
        boolean havePin = prefs.contains(PREF_LEGACY_UNTIL);
        return legacyWindowOpen(System.currentTimeMillis(), havePin,
                havePin ? prefs.getLong(PREF_LEGACY_UNTIL, 0L) : 0L);
    }

    /**
     * Retire the legacy v1 signing key once the legacy window has closed, and
     * latch secure mode. Returns true when the key was just deleted. A no-op
     * outside the window-expired-with-key state, so it can be called often.
     */
    public static boolean enforceLegacyWindow(Context ctx) {
        if (ctx == null || !hasKey(ctx) || legacyWindowOpen(ctx)) return false;
        // The latch written next keeps secureModeEnabled true once hasKey turns false. Without it,
        // removing the key could drop the gate on a device whose usb_content_enabled is false.
        SecurePrefs.get(ctx).edit().remove("usb_signing_key").apply();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(PREF_LATCHED, true).apply();
        AppLogger.w(TAG, "legacy USB signing key retired (legacy window closed); v1 sticks no longer accepted");
        return true;
    }

    /**
     * Adopt the stick-signing public key and the legacy deadline sent by the
     * server. The key is only taken when it is a well-formed ed25519 key with
     * a valid id; the deadline only when the server sent one.
     */
    public static void applyServerKeys(Context ctx, String algorithm, String publicKeyHex,
                                       String publicKeyId, boolean hasLegacyUntil, long legacyUntilMs) {
        if (ctx == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String key = publicKeyHex == null ? "" : publicKeyHex.trim().toLowerCase(Locale.US);
        String id = publicKeyId == null ? "" : publicKeyId.trim();
        // The id must be "e" followed by 1 to 9 digits, e.g. "e7". On any failure the stored key
        // and id stay as they were, while the deadline below is still applied.
        if ("ed25519".equals(algorithm) && UsbManifestFiles.isHex(key, 64) && id.matches("e[0-9]{1,9}")) {
            String oldKey = prefs.getString(PREF_PUBLIC_KEY, "");
            String oldId = prefs.getString(PREF_PUBLIC_KEY_ID, "");
            // The key is lower-cased above, so a change in case alone is not a replacement.
            // Repeated polls with the same key write nothing and re-arm nothing.
            if (!key.equals(oldKey) || !id.equals(oldId)) {
                prefs.edit().putString(PREF_PUBLIC_KEY, key).putString(PREF_PUBLIC_KEY_ID, id).apply();
                // Re-arms the notices so that sticks refused under the previous key are reported
                // again.
                clearReports();
                AppLogger.i(TAG, "USB public key " + (oldKey.isEmpty() ? "adopted" : "replaced") + ": "
                        + (!oldId.isEmpty() ? oldId + " -> " : "") + id);
            }
        }
        // A negative deadline is ignored. A deadline of 0 is stored and closes the window, since
        // legacyWindowOpen needs pinMs > 0. Nothing here removes a stored deadline.
        if (hasLegacyUntil && legacyUntilMs >= 0L) {
            prefs.edit().putLong(PREF_LEGACY_UNTIL, legacyUntilMs).apply();
        }
        // This runs on every call, even when nothing changed, so a deadline that has already
        // passed retires the HMAC key during this server poll.
        enforceLegacyWindow(ctx);
    }

    /**
     * Outcome of admitting a stick. {@code files} is the set the signature
     * covered; null on a legacy or rejected verdict.
     */
    public static final class Admission {
        final boolean allowed;
        final Result result;
        final UsbManifestFiles files;
        public Admission(boolean allowed, Result result, UsbManifestFiles files) {
            this.allowed = allowed; this.result = result; this.files = files;
        }
        /**
         * Admits with OK but carries no covered file set.
         */
        static final Admission LEGACY = new Admission(true, Result.OK, null);
    }

    /** Outcome of verifying a stick, carrying what was verified. */
    public static final class Verdict {
        final Result result;
        final UsbManifestFiles files; // non-null only when result == OK
        public Verdict(Result result, UsbManifestFiles files) {
            // Files are dropped for any non-OK result, so a Verdict never carries files its
            // signature did not accept.
            this.result = result; this.files = result == Result.OK ? files : null;
        }
    }

    private static final String MANIFEST_REL = "rds-content/manifest.json";
    private static final long MAX_MANIFEST_BYTES = 1024 * 1024;
    private static final String TAG = "USBSEC";
    /**
     * Holds "absolute mount path|reason" keys and is guarded by synchronizing on the set itself.
     */
    private static final Set<String> reported = new HashSet<>();

    public static boolean hasKey(Context ctx) {
        if (ctx == null) return false;
        String k = SecurePrefs.get(ctx).getString("usb_signing_key", "");
        return k != null && !k.isEmpty();
    }

    /** True when this device holds either the HMAC key or the adopted public key. */
    public static boolean hasAnyKey(Context ctx) {
        return hasKey(ctx) || hasPublicKey(ctx);
    }

    /** True when this device has adopted the server's stick-signing public key. */
    public static boolean hasPublicKey(Context ctx) {
        if (ctx == null) return false;
        String k = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(PREF_PUBLIC_KEY, "");
        return k != null && !k.isEmpty();
    }

    /**
     * Id of the key this device verifies sticks with: the public key's id
     * when one is adopted, else the HMAC key's id. Never the key itself.
     */
    public static String keyId(Context ctx) {
        if (ctx == null) return "";
        SharedPreferences global =
                PreferenceManager.getDefaultSharedPreferences(ctx);
        // The id follows whether a public key is adopted, not the stick's format. With both keys
        // held, the HMAC key's id is never returned.
        return hasPublicKey(ctx)
                ? global.getString(PREF_PUBLIC_KEY_ID, "")
                : global.getString("usb_key_id", "");
    }

    public static boolean secureModeEnabled(Context ctx) {
        if (ctx == null) return false;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The latch keeps the gate on after the HMAC key has been retired.
        return p.getBoolean("usb_content_enabled", false)
                || p.getBoolean(PREF_LATCHED, false)
                // Holding the HMAC key is enough to turn the gate on.
                || hasKey(ctx);
    }

    /** True when the stick verifies and may be imported. */
    public static boolean importAllowed(Context ctx, File root) {
        return admitImport(ctx, root).allowed;
    }

    /** The import verdict AND the files it covers, as one unit. */
    public static Admission admitImport(Context ctx, File root) {
        // With a null context or root the import is refused, whereas admitMount admits in that
        // case.
        if (ctx == null || root == null) return new Admission(false, Result.NO_KEY, null);
        try {
            Verdict v = verifyMount(ctx, root);
            if (v.result == Result.OK) return new Admission(true, Result.OK, v.files);
            if (v.result == Result.NO_KEY || v.result == Result.NO_PUBLIC_KEY)
                AppLogger.w(TAG, "USB import blocked at " + root
                        + " — no signing key for this stick's format on this device");
            reportRejected(ctx, root, v.result);
            return new Admission(false, v.result, null);
        } catch (Throwable t) {
            // Catching Throwable also covers Errors raised while reading a stick. The result is
            // BAD_MANIFEST, and no rejection event is sent.
            return gateFailed(root, t);
        }
    }

    /** Autoplay gate: without secure mode every stick is admitted. */
    public static boolean mountAllowed(Context ctx, File root) {
        return admitMount(ctx, root).allowed;
    }

    public static Admission admitMount(Context ctx, File root) {
        // With null arguments or secure mode off, every stick is admitted with no covered file
        // set.
        if (ctx == null || root == null) return Admission.LEGACY;
        try {
            if (!secureModeEnabled(ctx)) return Admission.LEGACY;
            Verdict v = verifyMount(ctx, root);
            if (v.result == Result.OK) return new Admission(true, Result.OK, v.files);
            reportRejected(ctx, root, v.result);
            return new Admission(false, v.result, null);
        } catch (Throwable t) {
            // A gate that cannot run admits nothing.
            return gateFailed(root, t);
        }
    }

    /** Either direction fails closed identically: no copy, no autoplay. */
    private static Admission gateFailed(File root, Throwable t) {
        try { AppLogger.e(TAG, "USB gate error at " + root + ", refusing the stick: " + t); }
        catch (Throwable ignore) { }
        return new Admission(false, Result.BAD_MANIFEST, null);
    }

    /** True for results reported as rejections; a stick still awaiting access is not one. */
    public static boolean isReported(Result r) {
        // A stick awaiting access is only logged, so it never uses up a once-per-mount notice.
        return r != Result.AWAITING_ACCESS;
    }

    /** Stable machine code for a result, sent with the rejection event. */
    public static String reasonCode(Result r) {
        // These strings are what the panel receives. NO_KEY is sent as "disabled".
        switch (r) {
            case NO_MANIFEST:      return "unsigned";
            case BAD_SIG:          return "bad_sig";
            case KEY_MISMATCH:     return "key_mismatch";
            case FOREIGN_EMPRESA:  return "foreign_empresa";
            case NO_KEY:           return "disabled";
            case BAD_MANIFEST:     return "bad_manifest";
            case NO_PUBLIC_KEY:    return "no_public_key";
            case LEGACY_EXPIRED:   return "legacy_expired";
            case AWAITING_ACCESS:  return "awaiting_access";
            default: return "bad_sig";
        }
    }

    /** Admin-menu provisioning: persist the HMAC key and, when given as
     *  digits, the store id. */
    public static boolean provision(Context ctx, String key, String empresa) {
        if (ctx == null || key == null) return false;
        String k = key.trim().toLowerCase(Locale.US);
        // The key must be exactly 64 hex characters after trimming and lower-casing. Otherwise
        // nothing is stored.
        if (!k.matches("[0-9a-f]{64}")) return false;
        SecurePrefs.get(ctx).edit().putString("usb_signing_key", k).apply();
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // A non-digit store id is silently skipped; the key is still stored and true is returned.
        if (empresa != null && empresa.trim().matches("\\d+")) {
            e.putString("empresa", empresa.trim());
        }
        e.putBoolean("usb_content_enabled", true);
        // verifyV1 compares this id with the stick's claimed key_id. A stick claiming any other id
        // whose signature fails is reported as KEY_MISMATCH.
        e.putString("usb_key_id", "manual");
        e.apply();
        clearReports();
        AppLogger.i(TAG, "USB key provisioned via admin menu");
        return true;
    }

    /** Admin-menu removal: wipe the keys and return secure mode to Off. */
    public static void clearKey(Context ctx) {
        if (ctx == null) return;
        SecurePrefs.get(ctx).edit().remove("usb_signing_key").apply();
        // PREF_LEGACY_UNTIL is left in place, so a server deadline survives removal of the keys.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putBoolean("usb_content_enabled", false)
            .remove("usb_key_id")
            .remove(PREF_LATCHED)
            .remove(PREF_PUBLIC_KEY)
            .remove(PREF_PUBLIC_KEY_ID)
            .apply();
        clearReports();
        AppLogger.i(TAG, "USB keys removed via admin menu");
    }

    /** True when the server response explicitly says {@code enabled:false}. */
    public static boolean serverSaysUsbOff(JSONObject data) {
        // Only a JSON boolean false counts. A missing field, null or the string "false" does not.
        return data != null && Boolean.FALSE.equals(data.opt("enabled"));
    }

    /**
     * Clear the secure-mode latch when the server has turned USB security
     * off, leaving the keys in place.
     *
     * @return true when a device that had latched was just unlatched
     */
    public static boolean clearLatchIfServerOff(Context ctx, JSONObject data) {
        if (ctx == null || !serverSaysUsbOff(data)) return false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The keys and usb_content_enabled stay, so secure mode can remain on through them.
        if (!prefs.getBoolean(PREF_LATCHED, false)) return false;
        prefs.edit().remove(PREF_LATCHED).apply();
        clearReports();
        AppLogger.i(TAG, "USB secure-mode latch cleared: the panel has turned USB security off");
        return true;
    }

    /** Re-arm the rejection notices, including the per-file ones. */
    public static void clearReports() {
        synchronized (reported) { reported.clear(); }
        UsbFileVerifier.shared().clearReports();
    }

    /** Removable mount point that owns this absolute path, or null for local
     *  storage. */
    public static String removableMountFor(String path) {
        if (path == null || path.isEmpty()) return null;
        String best = null;
        for (String m : LocalMediaScanner.removableMounts()) {
            // Appending "/" stops "/mnt/usb1" from claiming "/mnt/usb10/x". The longest match
            // wins, so a nested mount owns its own paths.
            if (path.equals(m) || path.startsWith(m + "/")) {
                if (best == null || m.length() > best.length()) best = m;
            }
        }
        return best;
    }

    /**
     * Access gate for browsing: in secure mode a path on a removable mount is
     * allowed only when that mount is admitted; local storage always is.
     */
    public static boolean pathAllowed(Context ctx, String path) {
        if (ctx == null || path == null || path.isEmpty()) return true;
        if (!secureModeEnabled(ctx)) return true; // legacy: nothing changes
        String mount = removableMountFor(path);
        // Each browse check runs a full verification of the mount.
        return mount == null || mountAllowed(ctx, new File(mount));
    }

    /** Tell the panel a stick was refused, once per mount per reason. A
        stick still awaiting access is only logged. */
    private static void reportRejected(Context ctx, File root, Result why) {
        if (!isReported(why)) {
            AppLogger.i(TAG, "USB at " + root + " waiting for the operator to allow access");
            return;
        }
        report(ctx, root, reasonCode(why), "USB rejected at " + root);
    }

    /** Log a refused file on the stick and tell the panel once per mount. */
    public static void reportFileRejected(Context ctx, File root, File file,
                                           UsbFileVerifier.Verdict why) {
        AppLogger.w(TAG, "USB file refused (" + why.name().toLowerCase(Locale.US)
                + "): " + file);
        if (ctx == null) return;
        // Every refused file on one mount shares a single "bad_hash" notice. root must be
        // non-null, since report() dereferences it.
        report(ctx, root, "bad_hash", "USB stick at " + root + " holds files that fail the manifest");
    }

    private static void report(Context ctx, File root, String reason, String entry) {
        // Deduplication is per mount and reason. The same mount refused for a different reason is
        // reported again.
        String key = root.getAbsolutePath() + "|" + reason;
        synchronized (reported) {
            // The key is added under the lock, and the event is sent after it is released, so the
            // lock is not held while sending.
            if (!reported.add(key)) return;
        }
        AppLogger.w(TAG, entry + " (" + reason + ")");
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("usb_rejected", "1");
        fields.put("reason", reason);
        KioskCommands.sendSignedEvent(ctx, "usb_rejected", fields);
    }

    public static boolean isSymlink(File f) {
        try {
            File parent = f.getAbsoluteFile().getParentFile();
            if (parent == null) return false;
            // The parent is resolved canonically and the child's canonical path is compared with
            // its absolute path. They differ only when the last component itself resolves
            // elsewhere, so a symlinked mount point above the file does not flag it. For example,
            // /mnt/x/a linking to /data/b is flagged.
            File link = new File(parent.getCanonicalFile(), f.getName());
            return !link.getCanonicalPath().equals(link.getAbsolutePath());
        } catch (Exception e) {
            return true; // unreadable entry: never trust it
        }
    }

    /**
     * Verify the stick. Any error while verifying yields BAD_MANIFEST.
     */
    public static Verdict verifyMount(Context ctx, File root) {
        try {
            return verifyMountOrThrow(ctx, root);
        } catch (Throwable t) {
            // A hostile stick must never crash the process.
            try { AppLogger.e(TAG, "USB verify error at " + root + ": " + t); }
            catch (Throwable ignore) { }
            return new Verdict(Result.BAD_MANIFEST, null);
        }
    }

    private static Verdict verifyMountOrThrow(Context ctx, File root) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String myEmpresa = prefs.getString("empresa", "");

        // Where the distribution supplies its own reader, verify through it.
        UsbStickReader reader = Distribution.usbStickReader(ctx, root);
        // A reader takes precedence. The File-based checks below are skipped, and a v1 manifest is
        // refused on that path.
        if (reader != null) {
            return verifyThroughReader(reader,
                    prefs.getString(PREF_PUBLIC_KEY, ""),
                    prefs.getString(PREF_PUBLIC_KEY_ID, ""), myEmpresa);
        }

        // Either check sends the stick down the v2 path, and a v1 manifest beside it is then
        // ignored.
        if (!contentDirHas(root, "manifest.v2.json") && !new File(root, "rds-content/manifest.v2.json").exists()) {
            return verifyV1(ctx, root, myEmpresa); // no v2 manifest: v1, or a plain image folder
        }

        // The manifest is capped at 4194304 bytes (4 MiB) and the signature at 129.
        // readRegularFile returns null on an oversize file, a symlink or a read error.
        UsbManifestV2.Outcome o = UsbManifestV2.evaluate(
                readRegularFile(new File(root, "rds-content/manifest.v2.json"), 4194304L),
                readRegularFile(new File(root, "rds-content/manifest.v2.sig"), 129L),
                prefs.getString(PREF_PUBLIC_KEY, ""),
                prefs.getString(PREF_PUBLIC_KEY_ID, ""),
                myEmpresa);
        switch (o.code) {
            case OK:               return new Verdict(Result.OK, o.files);
            case NO_PUBLIC_KEY:    return new Verdict(Result.NO_PUBLIC_KEY, null);
            case KEY_MISMATCH:
                AppLogger.w(TAG, "USB v2 stick signed with another key generation than this device's "
                        + prefs.getString(PREF_PUBLIC_KEY_ID, "?")
                        + " — the device picks up the current key on its next server poll");
                return new Verdict(Result.KEY_MISMATCH, null);
            case BAD_SIG:          return new Verdict(Result.BAD_SIG, null);
            case FOREIGN_EMPRESA:  return new Verdict(Result.FOREIGN_EMPRESA, null);
            default:               return new Verdict(Result.BAD_MANIFEST, null);
        }
    }

    /** Verify a stick through a reader: a v2 manifest is checked against the
     *  public key; a v1 manifest is refused on this path. */
    public static Verdict verifyThroughReader(UsbStickReader r, String publicKey,
                                               String publicKeyId, String myEmpresa) {
        // A null or unavailable reader gives AWAITING_ACCESS, which is only logged.
        if (r == null || !r.available()) {
            return new Verdict(Result.AWAITING_ACCESS, null);
        }
        // v2 manifest first: a v1 manifest next to it is ignored.
        if (r.contentHas("manifest.v2.json")) {
            UsbManifestV2.Outcome o = UsbManifestV2.evaluate(
                    r.readContentFile("manifest.v2.json", 4194304L),
                    r.readContentFile(V2_SIG_NAME, 129L),
                    publicKey, publicKeyId, myEmpresa);
            switch (o.code) {
                case OK:              return new Verdict(Result.OK, o.files);
                case NO_PUBLIC_KEY:   return new Verdict(Result.NO_PUBLIC_KEY, null);
                case KEY_MISMATCH:
                    AppLogger.w(TAG, "USB v2 stick signed with another key generation than this device's "
                            + (publicKeyId == null || publicKeyId.isEmpty() ? "?" : publicKeyId)
                            + " — the device picks up the current key on its next server poll");
                    return new Verdict(Result.KEY_MISMATCH, null);
                case BAD_SIG:         return new Verdict(Result.BAD_SIG, null);
                case FOREIGN_EMPRESA: return new Verdict(Result.FOREIGN_EMPRESA, null);
                default:              return new Verdict(Result.BAD_MANIFEST, null);
            }
        }
        // v1 (HMAC) manifests are not verified through a reader.
        if (r.contentHas(V1_MANIFEST_NAME)) {
            AppLogger.w(TAG, "USB stick carries a v1 (HMAC) manifest, which this build cannot verify on Android 11+ - refused. Re-export the stick from the management panel (v2).");
            return new Verdict(Result.BAD_MANIFEST, null);
        }
        return new Verdict(Result.NO_MANIFEST, null); // no manifest at all = a plain folder
    }

    private static Verdict verifyV1(Context ctx, File root, String myEmpresa) {
        File manifest = new File(root, MANIFEST_REL);
        // An empty manifest or one over 1 MiB is classed like a stick without a manifest.
        if (!manifest.isFile() || manifest.length() == 0) return new Verdict(Result.NO_MANIFEST, null);
        if (manifest.length() > MAX_MANIFEST_BYTES) return new Verdict(Result.NO_MANIFEST, null);

        // The cap is applied again while reading, because the file may grow between length() and
        // the read.
        byte[] buf = readRegularFile(manifest, MAX_MANIFEST_BYTES);
        if (buf == null || buf.length == 0) {
            AppLogger.w(TAG, "USB manifest at " + manifest + " refused (symlink or unreadable)");
            return new Verdict(Result.BAD_SIG, null);
        }

        // The key is checked only after the read, so an unreadable manifest is BAD_SIG even on a
        // device without a key.
        if (!hasKey(ctx)) {
            // Without the HMAC key nothing can be verified; a latched device
            // had its key retired when the legacy window closed.
            boolean latched = PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(PREF_LATCHED, false);
            return new Verdict(latched ? Result.LEGACY_EXPIRED : Result.NO_KEY, null);
        }
        // The legacy window may have closed since the key was stored.
        if (enforceLegacyWindow(ctx)) return new Verdict(Result.LEGACY_EXPIRED, null);

        // Nesting depth is capped before anything parses the manifest.
        if (!UsbJsonGuard.depthWithin(buf, UsbJsonGuard.MAX_DEPTH)) {
            AppLogger.w(TAG, "USB manifest at " + manifest + " refused (nesting too deep)");
            return new Verdict(Result.BAD_MANIFEST, null);
        }

        try {
            JSONObject man = new JSONObject(new String(buf, "UTF-8"));
            String sig = man.optString("sig", "");
            if (sig.isEmpty()) return new Verdict(Result.BAD_SIG, null);
            String mySigningKey = SecurePrefs.get(ctx).getString("usb_signing_key", "");
            // The claimed key id is only used to explain a failed signature,
            // never to grant anything.
            String keyId = man.optString("key_id", "");

            // The signature covers the manifest without its "sig" field.
            man.remove("sig");
            // The signer must produce this exact canonical string. Parsed values are
            // re-serialised, so numbers other than int or long go through String.valueOf.
            String expected = HmacHelper.hmacSha256Hex(canonicalize(man), mySigningKey);
            if (!HmacHelper.constantTimeEquals(expected, sig.toLowerCase(Locale.US))) {
                // Distinguish "signed with a different key" from tampering.
                String myKeyId = PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getString("usb_key_id", "");
                // KEY_MISMATCH is returned only when both ids are non-empty and differ ignoring
                // case. In every other case a failed signature is BAD_SIG.
                if (!keyId.isEmpty() && !myKeyId.isEmpty() && !keyId.equalsIgnoreCase(myKeyId)) {
                    AppLogger.w(TAG, "USB signed with key " + keyId + " but this device holds " + myKeyId);
                    return new Verdict(Result.KEY_MISMATCH, null);
                }
                return new Verdict(Result.BAD_SIG, null);
            }

            // The manifest must name this device's store.
            String empresaId = String.valueOf(man.opt("empresa_id"));
            // String.valueOf(opt) turns empresa_id 42 and "42" both into "42", and a missing field
            // into "null". An empty store id on this device rejects every v1 stick.
            if (myEmpresa.isEmpty() || !empresaId.equals(myEmpresa)) {
                return new Verdict(Result.FOREIGN_EMPRESA, null);
            }

            // When items is not an array the covered set is empty, but the verdict is still OK.
            Object items = man.opt("items");
            return new Verdict(Result.OK, items instanceof JSONArray
                    ? UsbManifestFiles.fromV1Items((JSONArray) items)
                    : UsbManifestFiles.empty());
        } catch (Throwable t) {
            // Errors too: a malformed manifest must fail closed.
            AppLogger.e(TAG, "verify failed: " + t.getMessage());
            // Parse errors here give BAD_SIG, not BAD_MANIFEST.
            return new Verdict(Result.BAD_SIG, null);
        }
    }

    public static byte[] readRegularFile(File f, long maxBytes) {
        try {
            // isFile() follows symlinks, so symlinks are refused by the separate isSymlink check.
            if (!f.isFile() || f.length() > maxBytes || isSymlink(f)) return null;
            try (FileInputStream in = new FileInputStream(f)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] tmp = new byte[8192];
                long total = 0;
                int n;
                while ((n = in.read(tmp)) != -1) {
                    total += n;
                    // The total is checked before writing, so a file of exactly maxBytes is
                    // accepted and nothing beyond it is kept.
                    if (total > maxBytes) return null;
                    out.write(tmp, 0, n);
                }
                return out.toByteArray();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** True if the stick's content dir has an actual entry of this exact name. */
    private static boolean contentDirHas(File root, String name) {
        // list() returns null for a missing or unreadable directory. The name must match exactly.
        String[] names = new File(root, "rds-content").list();
        if (names == null) return false;
        for (String n : names) if (name.equals(n)) return true;
        return false;
    }

    /** Deterministic JSON: sorted keys, no insignificant whitespace. */
    public static String canonicalize(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            ArrayList<String> ks = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) ks.add(it.next());
            Collections.sort(ks);
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < ks.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(JSONObject.quote(ks.get(i))).append(':')
                  .append(canonicalize(o.get(ks.get(i))));
            }
            return sb.append('}').toString();
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < a.length(); i++) {
                if (i > 0) sb.append(',');
                sb.append(canonicalize(a.get(i)));
            }
            return sb.append(']').toString();
        }
        if (v instanceof String) return JSONObject.quote((String) v);
        if (v instanceof Boolean) return v.toString();
        if (v instanceof Integer || v instanceof Long) return v.toString();
        // Both Java null and JSONObject.NULL become "null".
        if (v == null || v == JSONObject.NULL) return "null";
        return String.valueOf(v);
    }
}
