package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Deferred four-argument forwarder; {@code mode} selects the target and how
 * the untyped slots are cast:
 * <ul>
 *   <li>{@code 0} — {@link ContentSnapshot#doCapture}</li>
 *   <li>{@code 1} — {@link DeviceReboot#failRootReboot}</li>
 *   <li>{@code 2} — {@link UsbFileVerifier#runEnqueue}</li>
 *   <li>other — {@link AutoStartUp#reportRestartDoneFor}</li>
 * </ul>
 */
public final class DeferredAction implements Runnable {

    public final int mode;
    /**
     * The slots are untyped so one class fits four signatures; a wrong type only shows up as
     * ClassCastException when run executes.
     */
    public final Object target;
    public final String text;
    public final Object aux;
    public final Object arg;

    /** Mode 1: {@code text} = reason, {@code aux} = context, {@code target} = url, {@code arg} = request. */
    public DeferredAction(String reason, Context ctx, String url, DeviceReboot.NotRebooted req) {
        this.mode = 1;
        this.text = reason;
        this.aux = ctx;
        this.target = url;
        this.arg = req;
    }

    /** Mode 2: {@code target} = verifier, {@code aux} = file, {@code arg} = identity, {@code text} = hash. */
    public DeferredAction(UsbFileVerifier verifier, File file, UsbFileIdentity id, String hash) {
        this.mode = 2;
        this.target = verifier;
        this.aux = file;
        this.arg = id;
        this.text = hash;
    }

    /** Generic form; {@code mode} selects the target method. */
    public DeferredAction(Object target, String text, Object aux, Object arg, int mode) {
        // Mode 0 and the default are reachable only through this constructor. The caller must
        // place values to match the casts in run, e.g. mode 0 needs a Bitmap target, Context aux
        // and SharedPreferences arg.
        this.mode = mode;
        this.target = target;
        this.text = text;
        this.aux = aux;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: { Bitmap b = (Bitmap) target; Context c = (Context) aux; SharedPreferences p = (SharedPreferences) arg; ContentSnapshot.doCapture(b, text, c, p); break; }
            // For mode 1 the url sits in target, so it is cast back to String here.
            case 1: { Context c = (Context) aux; String h = (String) target; DeviceReboot.NotRebooted r = (DeviceReboot.NotRebooted) arg; DeviceReboot.failRootReboot(text, c, h, r); break; }
            case 2: UsbFileVerifier.runEnqueue((UsbFileVerifier) target, (File) aux, (UsbFileIdentity) arg, text); break;
            default: { AutoStartUp o = (AutoStartUp) target; String h = (String) aux; String ut = (String) arg; AutoStartUp.reportRestartDoneFor(o, text, h, ut); break; }
        }
    }
}
