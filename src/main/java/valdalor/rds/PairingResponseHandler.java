/*
 * Volley listener for PairingActivity requests. A String success body goes to the start-response
 * handler for kind 0 and to the poll-response handler otherwise, while errors go to onStartFailure
 * only for kind 1.
 */
package valdalor.rds;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Listener de Volley que reenvía respuestas y errores a {@link PairingActivity}
 * según {@code kind}.
 */
public final class PairingResponseHandler implements Response.Listener, Response.ErrorListener {

    public final int kind;
    public final PairingActivity activity;

    public PairingResponseHandler(PairingActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Kind 0 and every other value except 1 reach handlePollError.
        switch (kind) {
            case 1:
                PairingActivity.onStartFailure(activity, error);
                return;
            default:
                PairingActivity.handlePollError(activity, error);
        }
    }

    @Override
    public void onResponse(Object response) {
        switch (kind) {
            case 0:
                PairingActivity.callOnStartResponse(activity, (String) response);
                return;
            default:
                PairingActivity.callOnPollResponse(activity, (String) response);
        }
    }
}
