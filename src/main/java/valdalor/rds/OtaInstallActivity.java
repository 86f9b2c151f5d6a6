package valdalor.rds;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands a verified OTA APK (extra {@code apk_path}) to the system installer through a
 * PackageInstaller session, so no file has to be shared with another app. The session's result
 * comes back to this activity as {@link OtaUpdater#INSTALL_ACTION}; when the system asks the
 * user to confirm, its confirm screen is opened from here.
 */
public class OtaInstallActivity extends Activity {
    private static final String TAG = "OTA";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (OtaUpdater.INSTALL_ACTION.equals(getIntent().getAction())) {
            onResult(getIntent());
            return;
        }
        // Recreated (e.g. rotated) while its session is pending: no second session.
        if (savedInstanceState != null) return;
        String path = getIntent().getStringExtra("apk_path");
        final String version = getIntent().getStringExtra("version");
        final File apk = path == null ? null : new File(path);
        if (apk == null || !apk.isFile()) {
            AppLogger.e(TAG, "no APK to install: " + path);
            finish();
            return;
        }
        // Copying the APK into the session is slow: not on the main thread.
        new Thread(() -> commit(apk, version), "OtaInstall").start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (OtaUpdater.INSTALL_ACTION.equals(intent.getAction())) onResult(intent);
    }

    private void commit(File apk, String version) {
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            int id = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    session.fsync(out);
                }
                // SINGLE_TOP brings the result to this waiting instance. The installer adds the
                // status extras, so the PendingIntent must be mutable from API 31.
                Intent result = new Intent(this, OtaInstallActivity.class)
                        .setAction(OtaUpdater.INSTALL_ACTION)
                        .putExtra(OtaUpdater.EXTRA_RESULT_VERSION, version)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pi = PendingIntent.getActivity(this, id, result,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                session.commit(pi.getIntentSender());
                AppLogger.i(TAG, "install session committed for " + version);
            }
        } catch (Throwable e) {
            AppLogger.e(TAG, "install session for " + version + " failed: " + e.getMessage());
            runOnUiThread(this::finish);
        }
    }

    @SuppressWarnings("deprecation")
    private void onResult(Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String version = intent.getStringExtra(OtaUpdater.EXTRA_RESULT_VERSION);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system wants the user to confirm; the final status comes back here afterwards.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try {
                    startActivity(confirm);
                    return;
                } catch (Throwable e) {
                    AppLogger.e(TAG, "install confirm screen failed: " + e.getMessage());
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            AppLogger.i(TAG, "update " + version + " installed");
        } else {
            AppLogger.w(TAG, "update " + version + " not installed: status=" + status + " "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
        finish();
    }
}
