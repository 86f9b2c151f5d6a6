package valdalor.rds;

import android.content.Context;

/**
 * Runnable forwarding a context and a capability callback to
 * {@link DeviceReboot}; {@code mode} selects the method.
 */
public final class DeviceRebootTask implements Runnable {

    public final int mode;
    public final Context ctx;
    public final DeviceReboot.CapabilityCallback cb;

    public DeviceRebootTask(Context ctx, DeviceReboot.CapabilityCallback cb, int mode) {
        this.mode = mode;
        this.ctx = ctx;
        this.cb = cb;
    }

    @Override public void run() {
        // Only mode 0 calls deliverCapabilityOnMain; every other mode calls deliverCapability with
        // the same context and callback.
        switch (mode) {
            case 0: DeviceReboot.deliverCapabilityOnMain(ctx, cb); break;
            default: DeviceReboot.deliverCapability(ctx, cb); break;
        }
    }
}
