/*
 * Downloads one URL into a file in the folder carpeta. The download runs on a private
 * single-thread executor, and toasts and the outcome are delivered on the main thread. Bytes are
 * checked against an expected CRC32. A verified file other than promo-release.apk gets a
 * "<name>.ok" marker. A failed or mismatched download is deleted, and running out of disk space
 * stores a cooldown timestamp in the default preferences. Creating the object starts the work at
 * once, and when promo-release.apk finishes it is passed to the legacy updater.
 */
package valdalor.rds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class DownloadTask {

    private static final String TAG = "Download Task";
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String downloadUrl;
    private final String carpeta;
    private final String downloadFileName;
    private final long given_crc;

    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long DISK_FULL_COOLDOWN_MS = 30L * 60L * 1000L;

    // Walks the cause chain looking for an "out of space" error.
    private static boolean isNoSpaceError(Throwable error) {
        Throwable cause = error;
        // The message text is checked as well as the errno, which catches causes that report
        // ENOSPC only in their message.
        while (cause != null) {
            if (cause instanceof ErrnoException
                    && ((ErrnoException) cause).errno == OsConstants.ENOSPC) {
                return true;
            }
            String msg = cause.getMessage();
            if (msg != null && msg.contains("ENOSPC")) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    // Throws if the name resolves to a location outside the base folder.
    private static void requireInside(File base, String name) throws IOException {
        String dir = base.getCanonicalFile().getPath();
        // The trailing separator keeps a sibling such as /x/promo2/a from matching the prefix
        // /x/promo. A name like "../a.apk" resolves to /x/a.apk and is rejected.
        String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
        String target = new File(base, name).getCanonicalFile().getPath();
        if (!target.startsWith(prefix)) {
            throw new IOException("File name outside download folder: " + name);
        }
    }

    public DownloadTask(Context context, String downloadUrl, String downloadFileName,
                        long given_crc, String carpeta) {
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.downloadFileName = downloadFileName;
        this.given_crc = given_crc;
        this.carpeta = carpeta;
        AppLogger.i(TAG, "Start: " + downloadFileName);
        startDownload();
    }

    private void startDownload() {
        // The toast is posted to the main looper because this can be called from any thread; the
        // network work goes to the executor thread.
        mainHandler.post(this::showStartedToast);
        executor.execute(this::runDownload);
        // One task per executor: its thread ends once the download has run.
        executor.shutdown();
    }

    // Static forwarders to private members, used by the task classes.
    static void showStartedToast(DownloadTask t) { t.showStartedToast(); }
    static void runDownload(DownloadTask t) { t.runDownload(); }
    static void onDownloadFinished(DownloadTask t, File file) { t.onDownloadFinished(file); }

    private void showStartedToast() {
        Toast.makeText(context, R.string.downloadStarted, Toast.LENGTH_LONG).show();
    }

    private void runDownload() {
        File f = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AppLogger.e(TAG, downloadFileName + " → HTTP "
                        + connection.getResponseCode() + " " + connection.getResponseMessage());
                // An error or redirect body is never saved as the file.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            File promo = new File(carpeta);
            if (!promo.exists()) {
                promo.mkdirs();
            }
            // The name is checked before any file is created, so a rejected name leaves nothing on
            // disk.
            requireInside(promo, downloadFileName);
            f = new File(promo, downloadFileName);
            if (!f.exists()) {
                f.createNewFile();
            }
            // The CRC is updated with exactly the bytes written, so it describes the saved file.
            byte[] buffer = new byte[1024];
            int bytesRead;
            CRC32 crc = new CRC32();

            // Both streams close on every path, a failed read or write included.
            try (FileOutputStream output = new FileOutputStream(f);
                 InputStream input = connection.getInputStream()) {
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                    crc.update(buffer, 0, bytesRead);
                }
            }

            long local_crc = crc.getValue();
            AppLogger.i(TAG, downloadFileName + " CRC expected=" + given_crc
                    + " got=" + local_crc
                    + (local_crc == given_crc ? " ok" : " MISMATCH"));
            // An expected CRC of 0 skips the check, and the marker is then written holding 0.
            if (given_crc != 0 && local_crc != given_crc) {
                f.delete();
                f = null;
            } else if (!downloadFileName.equals("promo-release.apk")) {
                // Marker file "<name>.ok" holding the verified CRC
                String ok_file = PlaylistCurrent.okName(downloadFileName);
                // The marker holds the expected CRC rather than the computed one; the two are
                // equal whenever it is written with a nonzero expected value.
                File file = new File(carpeta + "/" + ok_file);

                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(String.valueOf(given_crc).getBytes());
                }
            }
        } catch (Exception e) {
            // A partial or mismatched file is removed, so only complete files stay in carpeta.
            if (f != null) f.delete();
            f = null;
            if (isNoSpaceError(e)) {
                // Other downloads check this timestamp and stay paused until it passes
                long until = System.currentTimeMillis() + DISK_FULL_COOLDOWN_MS;
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putLong("disk_full_until", until).apply();
                AppLogger.e(TAG, downloadFileName
                        + " — DISK FULL; pausing downloads for 30 min");
            } else {
                AppLogger.e(TAG, downloadFileName + " exception: " + e.getMessage());
            }
            e.printStackTrace();
        } finally {
            // The connection is released on every path, an HTTP error included.
            if (connection != null) connection.disconnect();
        }

        // The lambda needs an effectively final copy; null tells onDownloadFinished that the
        // download failed.
        File finalF = f;
        mainHandler.post(() -> onDownloadFinished(finalF));
    }

    /**
     * Runs on the main thread; any exception here is reported as a failed download.
     */
    private void onDownloadFinished(File file) {
        try {
            if (file != null) {
                AppLogger.i(TAG, "Done: " + downloadFileName);
                Toast.makeText(context, R.string.downloadCompleted, Toast.LENGTH_LONG).show();

                // carpeta is already an absolute folder
                String apkRuta = new File(carpeta, "promo-release.apk").getAbsolutePath();
                // Only the APK stored directly in carpeta starts the updater; every other file
                // just gets the completion toast.
                if (file.getAbsolutePath().equals(apkRuta)) {
                    AppLogger.i(TAG, "starting legacy updater for downloaded APK");
                    actualitza(file.getAbsolutePath());
                }
            } else {
                AppLogger.e(TAG, "Failed: " + downloadFileName);
                Toast.makeText(context, R.string.downloadFailed, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.downloadFailed, Toast.LENGTH_LONG).show();
        }
    }

    public void actualitza(String filePath) {
        Distribution.launchLegacyUpdater(TAG, filePath);
    }
}
