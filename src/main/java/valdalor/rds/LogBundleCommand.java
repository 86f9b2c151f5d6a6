package valdalor.rds;

import android.content.Context;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The log-bundle command as the server speaks it, all in one place:
 * <ul>
 *   <li>asked for in the heartbeat reply as {@code "commands":{"log_bundle":"<id>"}};</li>
 *   <li>the zip is POSTed to {@code suport/upload_log_bundle.php} as {@code application/zip},
 *       signed like the screenshots, with {@code accio=log_bundle} and {@code cmd_id};</li>
 *   <li>answered with a {@code cmd_ack} event {@code {cmd:"log_bundle", cmd_id, result, detail}},
 *       result {@code uploaded}, {@code failed} or {@code interrupted}.</li>
 * </ul>
 */
final class LogBundleCommand {

    static final String KEY = "log_bundle";
    static final String UPLOAD_PATH = "suport/upload_log_bundle.php";
    static final String CONTENT_TYPE = "application/zip";

    static final String UPLOADED = "uploaded";
    static final String FAILED = "failed";
    static final String INTERRUPTED = "interrupted";

    /** One request from the server, named by its id. */
    static final class Request {
        final String id;
        Request(String id) {
            this.id = id;
        }
    }

    private LogBundleCommand() {
    }

    /**
     * The request in a heartbeat reply, or null. The id must be a JSON string of printable ASCII
     * without spaces, as go_home ids are, since it goes back in the query and the ack.
     */
    static Request parse(JSONObject reply) {
        JSONObject commands = reply == null ? null : reply.optJSONObject("commands");
        Object raw = commands == null ? null : commands.opt(KEY);
        if (!(raw instanceof String)) return null;
        String id = ((String) raw).trim();
        return id.matches("[\\x21-\\x7E]{1," + KioskCommands.MAX_CMD_ID + "}") ? new Request(id) : null;
    }

    static void ack(Context ctx, Request req, String result, String detail) {
        LinkedHashMap<String, String> f = new LinkedHashMap<>();
        f.put("cmd", KEY);
        f.put("cmd_id", req.id);
        f.put("result", result);
        if (detail != null && !detail.isEmpty()) f.put("detail", KioskCommands.capDetail(detail));
        KioskCommands.sendSignedEvent(ctx, "cmd_ack", f);
    }

    /** The zip upload; true when the server stored it. */
    static boolean upload(Context ctx, Request req, byte[] zip) {
        LinkedHashMap<String, String> extra = new LinkedHashMap<>();
        extra.put("cmd_id", req.id);
        return ScreenshotCapture.postSigned(ctx, UPLOAD_PATH, KEY, extra, zip, CONTENT_TYPE);
    }
}
