package valdalor.rds;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley listener that forwards both the response and the error of a request
 * to the given {@link AutoStartUpFetchCallback}.
 */
public final class ResponseForwarder implements Response.Listener, Response.ErrorListener {
    /**
     * The same instance serves as both success and error listener, so both outcomes reach one
     * target.
     */
    public final AutoStartUpFetchCallback target;

    public ResponseForwarder(AutoStartUpFetchCallback target) {
        this.target = target;
    }

    /**
     * Forwards the response body to
     * {@link AutoStartUpFetchCallback#handleResponse}.
     */
    @Override
    public void onResponse(Object response) {
        // The cast assumes a string request; any other response type throws ClassCastException
        // here and never reaches the callback.
        AutoStartUpFetchCallback.handleResponse(target, (String) response);
    }

    /**
     * Forwards the Volley failure to
     * {@link AutoStartUpFetchCallback#handleError}.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        AutoStartUpFetchCallback.handleError(target, error);
    }
}
