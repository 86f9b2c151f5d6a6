package valdalor.rds;

/**
 * Runnable for {@link WifiConfigHelper}; the constructor used selects
 * whether the root command runs or the result is delivered to the
 * {@link WifiConfigHelper.Callback}.
 */
public final class CallbackRunnable implements Runnable {

    public final int mode;
    public final String ssid;
    public final String password;
    public final WifiConfigHelper.Callback callback;

    /** Runs {@link WifiConfigHelper#runRootCommandOnWorker}. */
    public CallbackRunnable(String ssid, String password, WifiConfigHelper.Callback callback) {
        this.mode = 0;
        this.ssid = ssid;
        this.password = password;
        this.callback = callback;
    }

    /** Runs {@link WifiConfigHelper#deliverResultFor}. */
    public CallbackRunnable(String ssid, WifiConfigHelper.Callback callback, String password) {
        // The parameter types match the constructor above in a different order, and that order
        // alone picks deliverResultFor over runRootCommandOnWorker.
        this.mode = 1;
        this.ssid = ssid;
        this.callback = callback;
        this.password = password;
    }

    @Override
    public void run() {
        // mode is fixed at 0 or 1 by the constructor. Both branches pass ssid, password and
        // callback in the same order.
        switch (mode) {
            case 0: { String p = password; WifiConfigHelper.Callback c = callback; WifiConfigHelper.runRootCommandOnWorker(ssid, p, c); break; }
            default: { WifiConfigHelper.Callback c = callback; String p = password; WifiConfigHelper.deliverResultFor(ssid, c, p); break; }
        }
    }
}
