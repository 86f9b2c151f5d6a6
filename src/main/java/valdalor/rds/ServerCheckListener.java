package valdalor.rds;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Reply and error listener of the server check in {@link SettingsUser}.
 */
public final class ServerCheckListener implements Response.Listener<String>, Response.ErrorListener {

    public final SettingsUser activity;

    public ServerCheckListener(SettingsUser activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        SettingsUser.handleServerResponse(activity, response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        SettingsUser.handleServerError(activity, error);
    }
}
