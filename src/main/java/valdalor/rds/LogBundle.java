package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Runs the heartbeat's log-bundle command: collects the sections (LogBundleCollector), redacts
 * them (LogBundleRedactor), zips and uploads them, and acks the outcome (LogBundleCommand).
 *
 * <p>The server repeats a command until it is acked. The id under way is kept across a process
 * death, so a repeat of an id whose run died is acked {@code interrupted} instead of run again,
 * and a repeat of a finished id gets its stored result again.
 */
final class LogBundle {

    private static final String TAG = "LOGBUNDLE";

    static final String P_RUNNING = "log_bundle_running_id";
    static final String P_LAST_ID = "log_bundle_last_id";
    static final String P_LAST_RESULT = "log_bundle_last_result";

    /** True while a bundle is being made in this process. */
    private static final AtomicBoolean sRunning = new AtomicBoolean(false);

    private LogBundle() {
    }

    public static void handleHeartbeatResponse(Context context, JSONObject reply) {
        try {
            final LogBundleCommand.Request req = LogBundleCommand.parse(reply);
            if (req == null) return;
            final Context app = context.getApplicationContext();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            if (req.id.equals(prefs.getString(P_LAST_ID, ""))) {
                String last = prefs.getString(P_LAST_RESULT, LogBundleCommand.FAILED);
                AppLogger.i(TAG, "log bundle " + req.id + " already handled - re-acking " + last);
                LogBundleCommand.ack(app, req, last, "");
                return;
            }
            // The run under way acks when it ends.
            if (sRunning.get()) return;
            if (req.id.equals(prefs.getString(P_RUNNING, ""))) {
                new Thread(() -> ackInterrupted(app, req), "rds-log-bundle").start();
                return;
            }
            AppLogger.i(TAG, "log bundle requested: id=" + req.id);
            // Collecting runs logcat and waits on the network probe: never on the main thread.
            new Thread(() -> runBundle(app, prefs, req), "rds-log-bundle").start();
        } catch (Throwable t) {
            AppLogger.e(TAG, "log bundle command failed: " + t.getMessage());
        }
    }

    public static void runBundle(Context ctx, SharedPreferences prefs, LogBundleCommand.Request req) {
        if (!sRunning.compareAndSet(false, true)) return;
        String result = LogBundleCommand.FAILED;
        String detail = "";
        try {
            // commit, not apply: the mark must be on disk before a crash can interrupt the run.
            prefs.edit().putString(P_RUNNING, req.id).commit();
            LogBundleRedactor redactor = LogBundleCollector.redactorFor(ctx);
            LogBundleBuilder out = new LogBundleBuilder(redactor);
            LogBundleCollector collector = new LogBundleCollector(ctx);
            collector.collect(out, redactor);
            JSONObject head = new JSONObject()
                    .put("cmd_id", req.id)
                    .put("created", LogBundleCollector.iso(System.currentTimeMillis()))
                    .put("summary", collector.summary());
            byte[] zip = out.zip(head);
            boolean ok = LogBundleCommand.upload(ctx, req, zip);
            result = ok ? LogBundleCommand.UPLOADED : LogBundleCommand.FAILED;
            detail = zip.length + " bytes" + (ok ? "" : ", upload not accepted");
        } catch (Throwable t) {
            detail = t.getClass().getSimpleName();
        } finally {
            finish(ctx, prefs, req, result, detail);
            sRunning.set(false);
        }
    }

    /** Acks a request whose run died with the process. */
    public static void ackInterrupted(Context ctx, LogBundleCommand.Request req) {
        AppLogger.w(TAG, "log bundle " + req.id + " was interrupted");
        finish(ctx, PreferenceManager.getDefaultSharedPreferences(ctx), req,
                LogBundleCommand.INTERRUPTED, "");
    }

    private static void finish(Context ctx, SharedPreferences prefs, LogBundleCommand.Request req,
                               String result, String detail) {
        prefs.edit().remove(P_RUNNING).putString(P_LAST_ID, req.id)
                .putString(P_LAST_RESULT, result).commit();
        AppLogger.i(TAG, "log bundle " + req.id + ": " + result + (detail.isEmpty() ? "" : " (" + detail + ")"));
        LogBundleCommand.ack(ctx, req, result, detail);
    }
}
