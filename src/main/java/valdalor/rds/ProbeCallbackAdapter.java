/*
 * Serves five callback interfaces from one class, each method forwarding the stored context and
 * payload to a different static handler. The casts depend on the method: done and onResponse treat
 * context as AutoStartUp, on treats it as KioskBrowserActivity, and payload becomes a String,
 * IpLocationCallback, Nav or DispatchRunnable. An instance called through a role whose casts do
 * not match throws ClassCastException.
 */
package valdalor.rds;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Adaptador de callbacks con un Context y un valor asociado.
 */
public final class ProbeCallbackAdapter implements AutoStartUp.BoolCallback, Response.Listener, RootReboot.AttemptListener, KioskBrowserActivity.ProbeResult, Response.ErrorListener {

    public final Context context;
    public final Object payload;

    public ProbeCallbackAdapter(Context context, Object payload) {
        this.context = context;
        this.payload = payload;
    }

    @Override
    public void done(Boolean value) {
        AutoStartUp.rebootStepResponse((AutoStartUp) context, (String) payload, value);
    }

    @Override
    public void onResponse(Object response) {
        AutoStartUp.ipLocationParsed((AutoStartUp) context, (AutoStartUp.IpLocationCallback) payload, (String) response);
    }

    @Override
    public void attempted(String prefix, String verb) {
        // The stored String goes to DeviceReboot as the verb1 argument, ahead of the listener's
        // own prefix and verb.
        String verb1 = (String) payload;
        DeviceReboot.annotateRebootLog(context, verb1, prefix, verb);
    }

    @Override
    public void on(boolean value) {
        KioskBrowserActivity.goHomeAfterProbe((KioskBrowserActivity) context, (KioskCollector.Nav) payload, value);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DispatchRunnable callback = (DispatchRunnable) payload;
        RebootLog.onUploadError(context, callback, error);
    }
}
