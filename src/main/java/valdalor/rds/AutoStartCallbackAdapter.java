/*
 * Bridges three callback interfaces to static methods on one AutoStartUp instance. A refused
 * reboot passes its reason to the fallback, a Volley response is cast to JSONObject as a heartbeat
 * reply, and a GSM signal value is stored through setSignalStrength.
 */
package valdalor.rds;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Adaptador de callbacks que reenvía los eventos a {@link AutoStartUp}.
 */
public final class AutoStartCallbackAdapter implements DeviceReboot.NotRebooted, Response.Listener, TelephonyCallbackS.Sink {

    public final AutoStartUp autoStartUp;

    public AutoStartCallbackAdapter(AutoStartUp autoStartUp) {
        this.autoStartUp = autoStartUp;
    }

    @Override
    public void run(String reason) {
        AutoStartUp.rebootRefusedFallback(autoStartUp, reason);
    }

    @Override
    public void onResponse(Object response) {
        AutoStartUp.handleHeartbeatReply(autoStartUp, (JSONObject) response);
    }

    @Override
    public void onGsmSignal(int signalStrength) {
        AutoStartUp.setSignalStrength(autoStartUp, signalStrength);
    }
}
