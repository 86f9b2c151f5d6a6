package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Local crash capture and inspection.
 *
 * <p>Reports stay on the device; this class sends nothing. An uncaught exception
 * leaves a file in the app's {@code crashes} directory, to be read later.
 *
 * <p>One JSON document per crash, written synchronously and fsync-ed before
 * the process goes down. The report carries when, on which thread, under which
 * identity, with what device and app state, and the last lines put in the log.
 */
public final class CrashReporter {

    public static final String PREF_ENABLED = "crash_reports_enabled";

    private static final String TAG = "CRASH";

    private static final String DIR = "crashes";

    /** Last log lines carried into the report — the log leading up to the crash. */
    private static final int CONTEXT_LINES = 40;

    /** Upper bound on stored reports, so a crash loop cannot fill the flash. */
    private static final int MAX_REPORTS = 20;
    /**
     * Cap on the total size of stored reports, applied together with MAX_REPORTS in prune.
     */
    private static final long MAX_BYTES = 512 * 1024;

    private CrashReporter() {}

    /**
     * Installs the process-wide handler. Chains to whatever was there before,
     * so the crash is still handled as it was; this adds capture and removes
     * nothing.
     *
     * @param appCtx context; held by the handler for the process lifetime
     */
    public static void install(final Context appCtx) {
        // Captured before replacement so the new handler can chain to it.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Recorded first, because the previous handler normally ends the process and does not
            // return.
            record(appCtx, thread, error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    /**
     * Captures one crash. Never throws: a reporter that can itself crash the
     * process has made the situation strictly worse.
     *
     * <p>Synchronous by design — the caller is on its way to death, so the
     * report has to be on disk before this returns.
     */
    public static void record(final Context appCtx, final Thread thread, final Throwable error) {
        // Nothing to record without a context or an error. The thread may be null.
        if (appCtx == null || error == null) return;

        try {
            final Context ctx = appCtx.getApplicationContext();
            final String stack = stackOf(error);

            final JSONObject report = new JSONObject();
            report.put("ts", System.currentTimeMillis());
            report.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            report.put("thread", thread == null ? "?" : thread.getName());
            report.put("exception", error.getClass().getName());
            // String.valueOf turns a null message into the text "null" rather than dropping the
            // field.
            report.put("message", String.valueOf(error.getMessage()));
            report.put("stack", stack);
            report.put("fingerprint", fingerprint(error, stack));

            try {
                final PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                report.put("app_version", pi.versionName);
                report.put("app_build", pi.versionCode);
            } catch (final Throwable ignored) {}

            report.put("sdk_int", Build.VERSION.SDK_INT);
            report.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            report.put("device", DeviceSnapshot.collect(ctx));
            report.put("state", AppState.toJson());

            try {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                report.put("ref", prefs.getString("num_serie", ""));
                report.put("usr", prefs.getString("usuari", ""));
                report.put("kiosk_mode", prefs.getString("kiosk_mode", ""));
                report.put("full_lockdown", prefs.getBoolean("kiosk_full_lockdown", false));
            } catch (final Throwable ignored) {}

            try {
                report.put("context", tail(AppLogger.getAll(), CONTEXT_LINES));
            } catch (final Throwable ignored) {}

            final File dir = new File(ctx.getFilesDir(), DIR);
            dir.mkdirs();
            final File file = new File(dir,
                    System.currentTimeMillis() + "-" + Integer.toHexString(stack.hashCode()) + ".json");

            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(report.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The process is about to die; synced so the report is not lost
                // in a buffer.
                out.getFD().sync();
            }

            // Pruned after the write. The new report is the newest, so it is removed last.
            prune(ctx);
        } catch (final Throwable ignored) {}
    }

    /** Full printed stack trace, causes included. */
    private static String stackOf(final Throwable error) {
        final StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Stable identity for deduplication. Built from the exception type and
     * this application's own frames only: the Android frames above our code
     * move between API levels and would split one bug into a hundred buckets.
     */
    private static String fingerprint(final Throwable error, final String stack) {
        try {
            final StringBuilder key = new StringBuilder(error.getClass().getName());
            int ours = 0;
            for (StackTraceElement frame : error.getStackTrace()) {
                // Prefix match on the package, over the top exception's frames only, not its
                // causes. At most five frames are used.
                if (frame.getClassName().startsWith("valdalor.rds")) {
                    // Line numbers are part of the key, so moving a crashing line changes the
                    // fingerprint.
                    key.append('|').append(frame.getClassName())
                            .append('.').append(frame.getMethodName())
                            .append(':').append(frame.getLineNumber());
                    if (++ours == 5) break;
                }
            }
            // With no frames of our own, the hash of the whole printed stack stands in.
            if (ours == 0) key.append('|').append(stack.hashCode());

            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] digest = md.digest(key.toString().getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            // The first 8 of 32 digest bytes give 16 hex characters.
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (final Throwable t) {
            return "unknown";
        }
    }

    private static void prune(final Context ctx) {
        try {
            final File[] files = pending(ctx);
            long total = 0;
            for (File f : files) total += f.length();

            int drop = 0;
            // Drops the oldest first until both caps hold. Example: 22 reports lose the 2 oldest.
            // A single report over 512 KiB is deleted too, even the one just written.
            while (drop < files.length
                    && (files.length - drop > MAX_REPORTS || total > MAX_BYTES)) {
                total -= files[drop].length();
                files[drop].delete();
                drop++;
            }
        } catch (final Throwable ignored) {}
    }

    private static String tail(final String all, final int lines) {
        if (all == null || all.isEmpty()) return "";
        final String[] rows = all.split("\n");
        // Asking for more lines than exist returns them all. Each kept line ends in a newline.
        final int from = Math.max(0, rows.length - lines);
        final StringBuilder out = new StringBuilder();
        for (int i = from; i < rows.length; i++) {
            out.append(rows[i]).append('\n');
        }
        return out.toString();
    }

    /** Stored crash reports, oldest first. */
    public static File[] pending(final Context appCtx) {
        final File dir = new File(appCtx.getApplicationContext().getFilesDir(), DIR);
        final File[] files = dir.listFiles(CrashReporter::matchesJson);
        // listFiles returns null when the directory is missing or unreadable.
        if (files == null) return new File[0];
        Arrays.sort(files, CrashReporter::compareByModified);
        return files;
    }

    public static int pendingCount(final Context appCtx) {
        return pending(appCtx).length;
    }

    /** Removes every stored report. */
    public static void clear(final Context appCtx) {
        for (File f : pending(appCtx)) {
            f.delete();
        }
        AppLogger.i(TAG, "stored crash reports cleared");
    }

    /**
     * Only .json files count as reports. Anything else in the directory is ignored by pending,
     * prune and clear.
     */
    static boolean matchesJson(File f, String n)        { return n.endsWith(".json"); }
    static int compareByModified(File a, File b)        { return Long.compare(a.lastModified(), b.lastModified()); }
}
