package valdalor.rds;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The five-minute log loop: the tap log, the play log and the app log lines not yet uploaded
 * (accio=logs), then the next run.
 */
public final class AutoStartUpFetchCallback implements Runnable {

    private static final String TAG = "AUTOSTARTUP";

    private final AutoStartUp up;
    private final String usuari, num_serie, url;

    public AutoStartUpFetchCallback(AutoStartUp up, String usuari, String num_serie, String url) {
        this.up = up;
        this.usuari = usuari;
        this.num_serie = num_serie;
        this.url = url;
    }

    @Override
    public void run() {
        // Taps and plays first, so the lines they log while queueing go up with this upload.
        up.uploadTapLog(usuari, num_serie, url);
        up.uploadPlayLog(usuari, num_serie, url);
        String pending = AppLogger.getPendingUpload();
        if (!pending.isEmpty()) {
            // Signed over the body as sent, so getBody must return exactly this string.
            final String body = "lines=" + HmacHelper.urlEnc(pending);
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("usr", usuari);
            params.put("ref", num_serie);
            params.put("accio", "logs");
            String signed = HmacHelper.buildSignedUrlV2(url + "suport/WebServiceTabletV2Android.php", "logs",
                    num_serie, System.currentTimeMillis() / 1000L, params, body, HmacHelper.getOrCreateToken(up));
            ResponseForwarder forwarder = new ResponseForwarder(this);
            MySingleton.getInstance(up).getRequestQueue().add(new StringRequest(Request.Method.POST, signed,
                    forwarder, forwarder) {
                @Override
                public byte[] getBody() {
                    return body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            });
        }
        AutoStartUp.accessScheduleNextLogUpload(up, this);
    }

    /** Only a JSON reply with error 0 marks the lines uploaded; anything else sends them again. */
    public static void handleResponse(AutoStartUpFetchCallback target, String response) {
        try {
            if (new JSONObject(response).optInt("error", 1) == 0) {
                AppLogger.markUploaded();
                return;
            }
        } catch (Exception ignored) { }
        AppLogger.w(TAG, "log upload not accepted: " + response);
    }

    public static void handleError(AutoStartUpFetchCallback target, VolleyError error) {
        AppLogger.w(TAG, "log upload failed: " + (error == null ? "?" : error.getMessage()));
    }
}
