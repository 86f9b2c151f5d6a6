package valdalor.rds;

import java.io.File;

/**
 * Installs an APK over this app without asking, through {@code su}.
 */
final class RootApkInstaller {
    private static final String TAG = "OTA";
    /** An install runs longer than RootHelper's 8 s default. */
    static final long INSTALL_TIMEOUT_MS = 120_000L;

    private RootApkInstaller() {}

    /**
     * {@code pm install -r}; true only when pm says Success. The install may end this process
     * before it returns.
     */
    public static boolean installApkSilently(File apk) {
        if (apk == null || !apk.isFile()) return false;
        RootHelper.ExecResult r = RootHelper.execRoot(
                new String[]{"pm", "install", "-r", apk.getAbsolutePath()}, INSTALL_TIMEOUT_MS);
        boolean ok = r != null && r.exit == 0 && r.stdout != null && r.stdout.contains("Success");
        if (!ok) {
            AppLogger.w(TAG, "pm install failed: " + (r == null ? "su unavailable or timed out"
                    : "exit=" + r.exit + " " + (r.stdout + " " + r.stderr).trim()));
        }
        return ok;
    }
}
