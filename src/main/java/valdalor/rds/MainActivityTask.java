package valdalor.rds;

/**
 * Runnable forwarding to a static method of {@link MainActivity};
 * {@code mode} selects the method.
 */
public final class MainActivityTask implements Runnable {

    public final int mode;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only mode 0 exits the operator session; every other mode fetches the Play Store version.
        switch (mode) {
            case 0: MainActivity.exitOperatorSession(activity); break;
            default: MainActivity.fetchPlayStoreVersion(activity); break;
        }
    }
}
