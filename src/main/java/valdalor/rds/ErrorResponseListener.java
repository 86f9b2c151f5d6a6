package valdalor.rds;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Listener de errores de Volley que reenvía el error a {@link AutoStartUp}
 * según {@code kind}.
 */
public final class ErrorResponseListener implements Response.ErrorListener {

    public final int kind;
    public final Object payload;

    public ErrorResponseListener(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // payload must be an IpLocationCallback for kind 0 and a String for any other value.
        switch (kind) {
            case 0:
                AutoStartUp.ipLocationFailed((AutoStartUp.IpLocationCallback) payload, error);
                return;
            default:
                AutoStartUp.logTapEnvelopeError((String) payload, error);
        }
    }
}
