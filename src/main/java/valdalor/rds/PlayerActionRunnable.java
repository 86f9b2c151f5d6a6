/*
 * Wraps one static PlayerActivity action as a Runnable: kind 0 runs the license check, 1 the
 * rescan after USB verification, and any other value the mount callback. The activity is passed
 * unchanged.
 */
package valdalor.rds;

/**
 * Runnable que ejecuta una acción de {@link PlayerActivity} según
 * {@code kind}.
 */
public final class PlayerActionRunnable implements Runnable {

    public final int kind;
    public final PlayerActivity activity;

    public PlayerActionRunnable(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PlayerActivity.checkLicenseFor(activity);
                return;
            case 1:
                PlayerActivity.rescanAfterUsbVerified(activity);
                return;
            default:
                PlayerActivity.runMountCallbackOnUi(activity);
        }
    }
}
