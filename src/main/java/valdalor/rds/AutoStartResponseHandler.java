/*
 * Volley success and error listener that passes its BoolCallback to an AutoStartUp handler chosen
 * by kind. Kind 0 and kind 1 pick different handlers for success and for errors.
 */
package valdalor.rds;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Listener de Volley que reenvía respuestas y errores a {@link AutoStartUp}
 * según {@code kind}.
 */
public final class AutoStartResponseHandler implements Response.Listener, Response.ErrorListener {

    public final int kind;
    public final AutoStartUp.BoolCallback callback;

    public AutoStartResponseHandler(AutoStartUp.BoolCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only kind 1 reaches onRestartAckError; kind 0 and every other value go to
        // notifyOrderClearFailed.
        switch (kind) {
            case 1:
                AutoStartUp.onRestartAckError(callback, error);
                return;
            default:
                AutoStartUp.notifyOrderClearFailed(callback, error);
        }
    }

    @Override
    public void onResponse(Object response) {
        // Only kind 0 reaches restartAckResponse with a String body; kind 1 and every other value
        // cast the body to JSONObject for orderClearedResponse.
        switch (kind) {
            case 0:
                AutoStartUp.restartAckResponse(callback, (String) response);
                return;
            default:
                AutoStartUp.orderClearedResponse(callback, (JSONObject) response);
        }
    }
}
