/*
 * Satisfies eight single-method interfaces in one object, each implemented as a direct call. They
 * cover reboot capability logging, clock-skew report acceptance, Volley error logging,
 * playable-file filtering, root shell execution, sleeping, reboot log lines and JSON parsing. Only
 * onErrorResponse reads kind; the other methods behave the same for every instance.
 */
package valdalor.rds;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adaptador que implementa varias interfaces de callback de un solo método;
 * {@code kind} elige el manejador de errores de Volley.
 */
public final class MultiCallbackAdapter implements DeviceReboot.CapabilityCallback, Response.Listener, Response.ErrorListener, UsbFileVerifier.FileFilterFn, RootReboot.Shell, RootReboot.Sleeper, RootReboot.Log, UsbManifestV2.JsonParser {

    public final int kind;

    public MultiCallbackAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(DeviceReboot.Capability capability) {
        AutoStartUp.logRebootCapability(capability);
    }

    @Override
    public void line(String line) {
        RootReboot.logRebootLine(line);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Kind 2 logs a clock-skew report failure, 8 a heartbeat error and 9 a play-log upload
        // error; every other value, including 0, logs a crash upload error.
        switch (kind) {
            case 2:
                ClockSkew.logReportFailure(error);
                return;
            case 8:
                AutoStartUp.logHeartbeatError(error);
                return;
            case 9:
                AutoStartUp.logPlayLogUploadError(error);
                return;
            default:
                AutoStartUp.logCrashUploadError(error);
        }
    }

    @Override
    public void onResponse(Object response) {
        ClockSkew.logReportAccepted((String) response);
    }

    @Override
    public JSONObject parse(String json) throws JSONException {
        // Throws JSONException for malformed text or for a top-level value that is not an object.
        return new JSONObject(json);
    }

    @Override
    public RootHelper.ExecResult run(String[] command, long timeoutMs) {
        return RootHelper.execRootReportingTimeout(command, timeoutMs);
    }

    @Override
    public void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    @Override
    public boolean accept(String name) {
        return LocalMediaScanner.isPlayableName(name);
    }
}
