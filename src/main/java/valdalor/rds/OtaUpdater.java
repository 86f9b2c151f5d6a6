package valdalor.rds;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * OTA updater: download an APK from a heartbeat-supplied URL, verify
 * the SHA-256, and install it silently with root or hand it off to the
 * system installer.
 *
 * The flow:
 *
 *   1. The heartbeat response may carry an `update_available` block:
 *      { version, url, sha256 }.
 *   2. {@link #handleHeartbeatResponse} skips versions already attempted
 *      and does not start a second download while one is running.
 *   3. If "Install unknown apps" is not allowed for this app (Android 8+,
 *      no root), the update is held: the block is recorded in prefs and
 *      reported through {@link #addBlockedParams} as
 *      params.update_blocked=install_permission.
 *   4. Otherwise the APK is downloaded to cacheDir, streamed past a
 *      SHA-256 digest, and rejected on hash mismatch.
 *   5. With root, a silent install is tried first, with a relaunch alarm
 *      scheduled in case the process is killed by the install. On failure
 *      (or without root) {@link OtaInstallActivity} is launched.
 *
 * Threading: all the slow work runs on a single-threaded
 * ExecutorService owned by the class. We never block the
 * heartbeat handler.
 */
public final class OtaUpdater {

    private static final String TAG = "OTA";

    /**
     * Prefs key: last heartbeat version we acted on (or
     * attempted). Lets us avoid re-downloading the same APK
     * while the heartbeat keeps advertising it.
     */
    private static final String PREF_ATTEMPTED = "ota_attempted_version";

    /**
     * Prefs key: WHICH permission we are blocked for. The only label
     * is "install_permission", i.e. "Install unknown apps" for this
     * app. Surfaced in the heartbeat as `params.update_blocked` and
     * rendered by {@link #addSettingsEntry} as a button.
     */
    static final String PREF_BLOCKED_REASON  = "ota_blocked_reason";
    /** Prefs key: version whose install is currently held. */
    static final String PREF_BLOCKED_VERSION = "ota_blocked_version";

    /** Block reason label: "Install unknown apps" is not allowed for this
     *  app. The one and only label. */
    static final String BLOCK_INSTALL_PERMISSION = "install_permission";

    /** OTA install-result action. */
    static final String INSTALL_ACTION = "valdalor.rds.OTA_INSTALL_RESULT";
    static final String EXTRA_RESULT_VERSION = "ota_version";

    /** Heartbeat params keys: which update is blocked and which
     *  permission it needs. */
    static final String PARAM_BLOCKED         = "update_blocked";
    static final String PARAM_BLOCKED_VERSION = "update_blocked_version";

    /**
     * One worker thread, so a download and its install never overlap with another.
     */
    private static final ExecutorService EXEC =
            Executors.newSingleThreadExecutor();

    /** True while a download/install is running on {@link #EXEC}. */
    private static volatile boolean inFlight = false;

    /** Reference to the in-panel entry point button, so its label
     *  can be refreshed. */
    private static WeakReference<MaterialButton> sEntry;

    /** Request code of the relaunch alarm's PendingIntent, see
     *  {@link #scheduleRelaunch}. */
    private static final int RELAUNCH_REQ = 41231;

    private OtaUpdater() {}

    // -------------------------------------------------------------
    // Public entry points
    // -------------------------------------------------------------

    /**
     * Inspect a heartbeat response for `update_available`. If
     * present and well-formed, not a version we already attempted,
     * and the device is not blocked from installing, kick off a
     * download.
     */
    public static void handleHeartbeatResponse(Context ctx,
                                               JSONObject resp) {
        if (ctx == null || resp == null) return;
        JSONObject upd = resp.optJSONObject("update_available");
        // Without an advertised update, any recorded block is stale.
        if (upd == null) {
            // No update advertised: drop any stale block.
            clearBlocked(ctx);
            return;
        }

        String version = upd.optString("version", "").trim();
        String url      = upd.optString("url", "").trim();
        // SHA-256 is 32 bytes, which is 64 hex characters. Lowercasing lets the value compare
        // equal to bytesToHex output.
        String sha256   = upd.optString("sha256", "").trim().toLowerCase();
        if (version.isEmpty() || url.isEmpty() || sha256.length() != 64) {
            AppLogger.w(TAG, "Ignoring malformed update_available payload");
            return;
        }

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        String lastAttempted = p.getString(PREF_ATTEMPTED, "");
        if (version.equals(lastAttempted)) {
            // Already tried this exact version.
            return;
        }
        // Set just below and cleared in the task's finally block.
        if (inFlight) {
            // Don't queue a second concurrent download.
            return;
        }
        // A device that cannot install records the block for the heartbeat
        // instead of downloading.
        if (BLOCK_INSTALL_PERMISSION.equals(
                blockReason(Build.VERSION.SDK_INT, canInstall(ctx), RootHelper.isRooted()))) {
            markBlocked(ctx, version);
            return;
        }
        clearBlocked(ctx);
        inFlight = true;
        AppLogger.i(TAG, "Heartbeat advertises update " + version +
                " \u2014 starting download");
        // Persist before kicking off so a process death mid-download doesn't
        // re-attempt the same version.
        p.edit().putString(PREF_ATTEMPTED, version).apply();
        // The application context is captured so the background task does not hold an Activity.
        final Context appCtx = ctx.getApplicationContext();
        EXEC.execute(() -> downloadAndInstallAsync(appCtx, version, url, sha256));
    }

    static void downloadAndInstallAsync(Context appCtx, String version, String url, String sha256) {
        try {
            downloadVerifyInstall(appCtx, version, url, sha256);
        } catch (Throwable e) {
            AppLogger.e(TAG, "OTA " + version + " failed: " + e.getMessage());
        } finally {
            // Runs after any Throwable too, so a failed attempt never leaves new downloads
            // disabled.
            inFlight = false;
        }
    }

    /** Adds the held update to the heartbeat params, if any. */
    public static void addBlockedParams(Context ctx, Map<String, String> params) {
        String version = blockedVersion(ctx);
        // Empty both when nothing is held and when the permission has since been granted, so the
        // params stay absent in both cases.
        if (version.isEmpty()) return;
        params.put(PARAM_BLOCKED, BLOCK_INSTALL_PERMISSION);
        params.put(PARAM_BLOCKED_VERSION, version);
    }

    /** Click on the in-panel entry: explain, then open the settings screen. */
    static void onSettingsEntryClick(final Activity host, View anchor) {
        Toast.makeText(host, R.string.ota_perm_toast,
                Toast.LENGTH_LONG).show();
        openInstallPermissionSettings(host);
    }

    /**
     * Adds a button right after {@code anchorBottom} that opens the
     * install-permission settings. It is only shown while installs are
     * blocked by that permission, see {@link #refreshSettingsEntry}.
     */
    public static void addSettingsEntry(Activity host, View anchorBottom) {
        if (anchorBottom == null
                || !(anchorBottom.getParent() instanceof ViewGroup)) return;
        try {
            final ViewGroup parent = (ViewGroup) anchorBottom.getParent();
            final MaterialButton b = new MaterialButton(host);
            b.setAllCaps(false);
            b.setOnClickListener(v -> onSettingsEntryClick(host, v));
            parent.addView(b, parent.indexOfChild(anchorBottom) + 1,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // A weak reference, so this static field does not keep the host's view tree alive.
            sEntry = new WeakReference<>(b);
            refreshSettingsEntry(host);
        } catch (Throwable e) {
            AppLogger.w(TAG, "install-permission entry failed: " + e.getMessage());
        }
    }

    /** Re-evaluates the block state and updates the entry button. */
    public static void refreshSettingsEntry(Activity activity) {
        WeakReference<MaterialButton> ref = sEntry;
        MaterialButton button = ref != null ? ref.get() : null;
        if (button == null) return;
        // A new button has no text yet. It stays hidden until the background check below decides
        // and sets a label.
        if (button.getText() == null || button.getText().length() == 0) {
            button.setVisibility(View.GONE);
        }
        // The block state is read off the UI thread, then applied on it.
        new Thread(() -> postSettingsEntryState(activity, button), "OtaPermEntry").start();
    }

    static void postSettingsEntryState(Activity activity, MaterialButton button) {
        boolean blocked = BLOCK_INSTALL_PERMISSION.equals(
                blockReason(Build.VERSION.SDK_INT, canInstall(activity), RootHelper.isRooted()));
        String version = blocked ? blockedVersion(activity) : "";
        button.post(() -> {
            button.setVisibility(blocked ? View.VISIBLE : View.GONE);
            if (!blocked) return;
            button.setText(version.isEmpty()
                    ? activity.getString(R.string.ota_perm_button)
                    : activity.getString(R.string.ota_perm_button_waiting, version));
        });
    }

    /** Opens the "Install unknown apps" screen, falling back to the app details screen. */
    public static void openInstallPermissionSettings(Activity activity) {
        // The first screen is the per-app install toggle (API 26+). The app details screen is the
        // fallback. startActivity throws when no activity handles an intent, which moves on to the
        // next candidate.
        Intent[] candidates = {
                new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + activity.getPackageName())),
                new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.fromParts("package", activity.getPackageName(), null))
        };
        for (Intent intent : candidates) {
            try {
                activity.startActivity(intent);
                AppLogger.i(TAG, "operator opened " + intent.getAction());
                return;
            } catch (Throwable e) {
                // try the next screen
            }
        }
        AppLogger.w(TAG, "no screen to allow app installs on this device");
    }

    // -------------------------------------------------------------
    // Block state
    // -------------------------------------------------------------

    /**
     * Returns {@link #BLOCK_INSTALL_PERMISSION} when, on Android 8+ without
     * root, this app may not install packages; otherwise "".
     */
    public static String blockReason(int sdk, boolean canInstall, boolean rooted) {
        // API 26 introduced the per-app "Install unknown apps" permission. With root, the silent
        // install path does not need it.
        if (sdk >= Build.VERSION_CODES.O && !rooted && !canInstall) {
            return BLOCK_INSTALL_PERMISSION;
        }
        return "";
    }

    /** Version currently held for the install permission, or "" if none. */
    public static String blockedVersion(Context ctx) {
        if (ctx == null) return "";
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A recorded block counts only if the live check below still finds installs blocked. A
        // block recorded before the permission was granted is ignored.
        if (!BLOCK_INSTALL_PERMISSION.equals(p.getString(PREF_BLOCKED_REASON, ""))) {
            return "";
        }
        if (!BLOCK_INSTALL_PERMISSION.equals(
                blockReason(Build.VERSION.SDK_INT, canInstall(ctx), RootHelper.isRooted()))) {
            return "";
        }
        return p.getString(PREF_BLOCKED_VERSION, "");
    }

    public static boolean canInstall(Context ctx) {
        // Below API 26 this per-app check does not exist, so installs are treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        try {
            return ctx.getPackageManager().canRequestPackageInstalls();
        } catch (Throwable e) {
            // If the check throws, the app is treated as not allowed, which holds the update.
            return false;
        }
    }

    public static void clearBlocked(Context ctx) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Returns early to skip a write and a log line when nothing is stored.
        if (!p.contains(PREF_BLOCKED_REASON) && !p.contains(PREF_BLOCKED_VERSION)) {
            return;
        }
        p.edit().remove(PREF_BLOCKED_REASON).remove(PREF_BLOCKED_VERSION).apply();
        AppLogger.i(TAG, "update no longer held for the install permission");
    }

    /**
     * Keeps the log quiet on repeated heartbeats for the same held version.
     */
    private static void markBlocked(Context ctx, String version) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Only log when the held version or reason changes.
        if (!version.equals(p.getString(PREF_BLOCKED_VERSION, ""))
                || !BLOCK_INSTALL_PERMISSION.equals(p.getString(PREF_BLOCKED_REASON, ""))) {
            AppLogger.w(TAG, "Update " + version
                    + " held: \"Install unknown apps\" is not allowed for this app. Not opening that screen unattended; reported in the heartbeat, and an operator can allow it from admin Settings.");
        }
        p.edit().putString(PREF_BLOCKED_REASON, BLOCK_INSTALL_PERMISSION)
                .putString(PREF_BLOCKED_VERSION, version).apply();
    }

    // -------------------------------------------------------------
    // Download / install
    // -------------------------------------------------------------

    private static void downloadVerifyInstall(Context ctx, String version, String url,
                                              String sha256)
            throws IOException, NoSuchAlgorithmException {
        File cacheDir = ctx.getCacheDir();
        File apk = new File(cacheDir, "ota-" + version + ".apk");
        // The version string comes from the heartbeat and becomes part of the file name, so a
        // value such as "../x" could point outside cacheDir. Canonical paths resolve such segments
        // before the comparison.
        if (!isInsideDir(cacheDir, apk)) {
            throw new IOException("Invalid update version: " + version);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connect timeout 20 s. The 60 s read timeout applies to each blocking read, not to the
        // whole download.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent", "KioskApp-OTA/1");
        int code = conn.getResponseCode();
        // Any status other than 200 fails the attempt, including 206 and 304.
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        try (InputStream in = conn.getInputStream();
             OutputStream out = new FileOutputStream(apk)) {
            byte[] buf = new byte[16384];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                // The same bytes are written and hashed, so no second pass over the file is
                // needed.
                digest.update(buf, 0, read);
                total += read;
            }
        } finally {
            conn.disconnect();
        }
        AppLogger.i(TAG, "Downloaded " + total + " bytes for " + version);
        String actual = bytesToHex(digest.digest());
        if (!actual.equals(sha256)) {
            // The file is removed only on a hash mismatch. The install step only ever receives an
            // APK whose hash matched.
            apk.delete();
            throw new IOException("SHA-256 mismatch (got " + actual + ", expected " + sha256 + ")");
        }
        AppLogger.i(TAG, "SHA-256 verified for " + version);
        // Silent install is used only when the archive's package name equals this app's. An
        // unparseable archive (null) or any other package goes to the confirm UI.
        if (RootHelper.isRooted()
                && isOwnPackage(archivePackage(ctx, apk), ctx.getPackageName())) {
            AppLogger.i(TAG, "Root available \u2014 attempting silent install for " + version);
            // The install may kill this process; the alarm brings the app back.
            scheduleRelaunch(ctx, 8000L);
            if (RootApkInstaller.installApkSilently(apk)) {
                AppLogger.i(TAG, "Silent install succeeded for " + version);
                return;
            }
            cancelRelaunch(ctx);
            AppLogger.w(TAG, "Silent install failed \u2014 falling back to OS confirm UI");
        }
        Intent intent = new Intent(ctx, OtaInstallActivity.class);
        intent.putExtra("apk_path", apk.getAbsolutePath());
        intent.putExtra("version", version);
        // NEW_TASK is required because ctx is the application context, not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
        AppLogger.i(TAG, "Launching OtaInstallActivity for " + version);
    }

    private static String archivePackage(Context ctx, File apk) {
        try {
            PackageInfo info = ctx.getPackageManager()
                    .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info != null) {
                return info.packageName;
            }
        } catch (Throwable ignored) {}
        // Null when the file is not a parseable APK.
        return null;
    }

    public static boolean isOwnPackage(String archivePackage, String ownPackage) {
        // Null or empty never counts as a match.
        return archivePackage != null && !archivePackage.isEmpty()
                && archivePackage.equals(ownPackage);
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling like "/data/cache2/..." from matching the base
        // "/data/cache".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The shift binds tighter than the mask. A signed byte 0xAB (-85) shifts to -6, and "&
            // 0xf" turns that into 0xA, giving "ab". forDigit emits lowercase, which is why the
            // expected hash is lowercased when it is parsed.
            sb.append(Character.forDigit(b >> 4 & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    // -------------------------------------------------------------
    // Relaunch alarm
    // -------------------------------------------------------------

    public static void scheduleRelaunch(Context ctx, long delayMs) {
        Context appCtx = ctx.getApplicationContext();
        Intent intent = new Intent(appCtx, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The request code and intent here match cancelRelaunch so that it finds this
        // PendingIntent. Extra flags on the Intent do not take part in that match. FLAG_IMMUTABLE
        // exists only from API 23.
        PendingIntent pi = PendingIntent.getActivity(appCtx, RELAUNCH_REQ, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            AppLogger.e(TAG, "scheduleRelaunch: AlarmManager unavailable");
            return;
        }
        // set() may deliver late rather than exactly at the delay. RTC_WAKEUP wakes the device if
        // it is asleep.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi);
        AppLogger.i(TAG, "Relaunch scheduled in " + delayMs + "ms");
    }

    public static void cancelRelaunch(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        PendingIntent pi = PendingIntent.getActivity(appCtx, RELAUNCH_REQ,
                new Intent(appCtx, MainActivity.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE yields null when no relaunch was scheduled, so there is nothing to
        // cancel.
        if (pi == null) return;
        AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
        // Also cancels the PendingIntent itself, so a later FLAG_NO_CREATE lookup returns null.
        pi.cancel();
    }
}
