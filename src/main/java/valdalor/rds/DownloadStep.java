package valdalor.rds;

/**
 * Runnable forwarding to a static step of {@link DownloadTask};
 * {@code mode} selects the step.
 */
public final class DownloadStep implements Runnable {

    public final int mode;
    public final DownloadTask task;

    public DownloadStep(DownloadTask task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override public void run() {
        // Mode 0 only shows the started toast; every other mode runs the download itself.
        switch (mode) {
            case 0: DownloadTask.showStartedToast(task); break;
            default: DownloadTask.runDownload(task); break;
        }
    }
}
