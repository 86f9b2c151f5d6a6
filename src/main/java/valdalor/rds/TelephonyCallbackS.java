package valdalor.rds;

import android.content.Context;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

/** API-31+ signal strength listener registration, kept in its own class so the
 * TelephonyCallback types are only loaded when these methods are called. */
public final class TelephonyCallbackS {

    /** Receives the GSM signal strength from each signal strength change. */
    public interface Sink { void onGsmSignal(int gsmSignalStrength); }

    private TelephonyCallbackS() {}

    /** Register a signal strength listener on the main executor and return it
     *  for {@link #unregister}. */
    public static Object register(final Context app,
                                  final TelephonyManager tm, final Sink sink) {
        Cb callback = new Cb(sink);
        // Callbacks run on the main thread. getMainExecutor needs API 28 and
        // registerTelephonyCallback needs API 31.
        tm.registerTelephonyCallback(app.getMainExecutor(), callback);
        return callback;
    }

    /** Best-effort unregister; failures are swallowed. */
    public static void unregister(TelephonyManager tm, Object registered) {
        // null and objects not returned by register are ignored.
        if (registered instanceof Cb) {
            try { tm.unregisterTelephonyCallback((Cb) registered); } catch (Throwable ignored) {}
        }
    }

    /** Forwards the GSM signal strength to the sink. */
    public static final class Cb
            extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener {
        private final Sink sink;

        public Cb(Sink sink) { this.sink = sink; }

        @Override public void onSignalStrengthsChanged(SignalStrength s) {
            if (s == null) return;
            // The value is forwarded unchanged, with no range check.
            sink.onGsmSignal(s.getGsmSignalStrength());
        }
    }
}
