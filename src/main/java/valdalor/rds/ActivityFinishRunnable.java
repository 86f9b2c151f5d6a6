package valdalor.rds;

/**
 * Runnable que cierra o detiene la {@link StopActivity} según {@code kind}.
 */
public final class ActivityFinishRunnable implements Runnable {

    public final int kind;
    public final StopActivity activity;

    public ActivityFinishRunnable(StopActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only kind 0 just finishes the activity; any other value goes through exit.
        switch (kind) {
            case 0:
                activity.finish();
                return;
            default:
                StopActivity.exit(activity);
        }
    }
}
