/*
 * Runs the clean_media remote command. handleHeartbeatResponse reads a command id from a heartbeat
 * reply and compares it with the id stored under P_LAST_ID. A repeated id gets its stored outcome
 * acked again, and a new id is handed to a DeferredPrefsAction on a new thread. execute deletes
 * the media and playlist.txt, stores id, result and detail in the P_LAST_* preferences, acks them
 * as a signed cmd_ack event and restarts AutoStartUp.
 */
package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;

final class CleanMedia {
    private CleanMedia() {}

    private static final String TAG = "CLEANMEDIA";

    static final String P_LAST_ID = "clean_media_last_cmd_id";
    static final String P_LAST_RESULT = "clean_media_last_result";
    static final String P_LAST_DETAIL = "clean_media_last_detail";
    static final String OK = "ok";
    static final String ERROR = "error";

    /**
     * Returns null for no command, true when the id differs from the last handled one, and false
     * for a repeat; with the stored default "" any valid id counts as new.
     */
    public static Boolean decide(String id, String lastHandled) {
        if (id == null) return null;
        return !id.equals(lastHandled);
    }

    public static void executeCommand(Context context, SharedPreferences prefs, String cmdId) {
        execute(context, prefs, cmdId);
    }

    /** Deletes every media file in the folder except the protected agent state. */
    public static int[] deleteMedia(java.io.File folder, java.io.File agentStateDir) {
        // Returns {deleted, failed}, and a null or unlistable folder gives {0, 0}. Only top-level
        // regular files are touched: subfolders are skipped, and names AgentStateFiles reports as
        // protected are left in place.
        java.io.File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return new int[]{0, 0};
        int deleted = 0;
        int errors = 0;
        for (java.io.File f : files) {
            if (!f.isFile()) continue;
            if (AgentStateFiles.isProtected(folder, f.getName(), agentStateDir)) continue;
            if (f.delete()) deleted++;
            else errors++;
        }
        return new int[]{deleted, errors};
    }

    private static void execute(Context appCtx, SharedPreferences prefs, String cmdId) {
        // Starts as error, so a missing folder or an exception reports error; only a run with zero
        // failed deletes sets ok.
        String result = ERROR;
        String detail;
        try {
            String carpeta = prefs.getString("folder_settings", "");
            java.io.File folder = new java.io.File(carpeta);
            if (carpeta.isEmpty() || !folder.isDirectory()) {
                detail = "media folder not found";
            } else {
                int[] counts = deleteMedia(folder, appCtx.getFilesDir());

                java.io.File txt = new java.io.File(appCtx.getFilesDir(), "playlist.txt");
                //noinspection ResultOfMethodCallIgnored
                txt.delete();

                prefs.edit().putBoolean("isCleaned", true).commit();

                result = (counts[1] == 0) ? OK : ERROR;
                // Example: 5 deleted and 2 failed gives result error and detail "deleted 5, could
                // not delete 2; resync started".
                detail = "deleted " + counts[0]
                        + (counts[1] != 0 ? (", could not delete " + counts[1]) : "")
                        + "; resync started";
            }
        } catch (Throwable e) {
            detail = "exception " + e.getClass().getSimpleName();
        }
        detail = KioskCommands.capDetail(detail);

        // Persist the outcome before acking it
        prefs.edit()
                .putString(P_LAST_ID, cmdId)
                .putString(P_LAST_RESULT, result)
                .putString(P_LAST_DETAIL, detail)
                .commit();
        AppLogger.i(TAG, "clean_media " + cmdId + " -> " + result + " (" + detail + ")");

        // The outcome is committed synchronously first, so a later heartbeat with the same id
        // finds it under P_LAST_* and re-acks instead of deleting again.
        ack(appCtx, cmdId, result, detail);

        // Restart the sync service so the media is downloaded again
        if (OK.equals(result) || detail.contains("deleted")) {
            // Also reached when some files were deleted but others failed; a missing folder or an
            // exception skips the restart, and a failed start is only logged.
            try {
                ContextCompat.startForegroundService(appCtx, new android.content.Intent(appCtx, AutoStartUp.class));
            } catch (Throwable t) {
                Log.e(TAG, "resync start failed, the next poll does it: " + t);
            }
        }
    }

    private static void ack(Context appCtx, String cmdId, String result, String detail) {
        LinkedHashMap<String, String> payload = new LinkedHashMap<>();
        payload.put("cmd", "clean_media");
        payload.put("cmd_id", cmdId);
        payload.put("result", result);
        // Keys stay in insertion order; detail is left out when empty, as on a re-ack with no
        // stored detail.
        if (detail != null && !detail.isEmpty()) payload.put("detail", detail);
        KioskCommands.sendSignedEvent(appCtx, "cmd_ack", payload);
    }

    public static String readId(JSONObject hola) {
        if (hola == null) return null;
        JSONObject commands = hola.optJSONObject("commands");
        if (commands == null) return null;
        Object v = commands.opt("clean_media");
        if (!(v instanceof String)) return null;
        String id = ((String) v).trim();
        // Accepts exactly 32 lowercase hex characters after trimming; a non-string value,
        // uppercase hex or any other length yields null.
        return id.matches("[0-9a-f]{32}") ? id : null;
    }

    public static void handleHeartbeatResponse(Context context, JSONObject hola) {
        try {
            String id = readId(hola);
            if (id == null) return;
            Context appCtx = context.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
            String lastId = prefs.getString(P_LAST_ID, "");
            Boolean decide = decide(id, lastId);
            if (decide == null) return;
            // The stored result, or ok if none was stored, is sent back with the stored detail,
            // and nothing is deleted.
            if (!decide) {
                AppLogger.i(TAG, "clean_media " + id + " already handled - re-acking");
                ack(appCtx, id,
                        prefs.getString(P_LAST_RESULT, OK),
                        prefs.getString(P_LAST_DETAIL, ""));
                return;
            }
            AppLogger.i(TAG, "clean_media command received: id=" + id);
            new Thread(new DeferredPrefsAction(appCtx, prefs, id), "rds-clean-media").start();
        } catch (Throwable t) {
            Log.e(TAG, "clean_media failed: " + t);
        }
    }
}
