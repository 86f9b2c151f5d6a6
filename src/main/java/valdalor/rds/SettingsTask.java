package valdalor.rds;

/**
 * Runnable forwarding to a static method of {@link SettingsActivity};
 * {@code mode} selects the method.
 */
public final class SettingsTask implements Runnable {

    public final int mode;
    public final SettingsActivity activity;

    public SettingsTask(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Modes 0–4 map one to one. Any other value, negatives included, runs redirectToPlayer, so
        // a new step needs its own case before default.
        switch (mode) {
            case 0: SettingsActivity.startPlayerWithAutoStart(activity); break;
            case 1: SettingsActivity.disableFullKiosk(activity); break;
            case 2: SettingsActivity.enableFullKiosk(activity); break;
            case 3: SettingsActivity.doExitApp(activity); break;
            case 4: SettingsActivity.applyKioskLockdown(activity); break;
            default: SettingsActivity.redirectToPlayer(activity); break;
        }
    }
}
