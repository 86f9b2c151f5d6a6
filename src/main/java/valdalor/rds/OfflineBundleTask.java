package valdalor.rds;

import android.content.Context;

/**
 * Runnable carrying a context and three strings; {@code mode} selects
 * whether {@link OfflineWebBundle#runEnsure} or
 * {@link OtaUpdater#downloadAndInstallAsync} receives them.
 */
public final class OfflineBundleTask implements Runnable {

    public final int mode;
    public final Context context;
    public final String web;
    public final String path;
    public final String text;

    public OfflineBundleTask(Context context, String web, String path, String text, int mode) {
        this.mode = mode;
        this.context = context;
        this.web = web;
        this.path = path;
        this.text = text;
    }

    @Override public void run() {
        // Both targets take the context and three strings in the same order. Only mode 0 calls
        // runEnsure; every other mode starts downloadAndInstallAsync.
        switch (mode) {
            case 0: OfflineWebBundle.runEnsure(context, web, path, text); break;
            default: OtaUpdater.downloadAndInstallAsync(context, web, path, text); break;
        }
    }
}
