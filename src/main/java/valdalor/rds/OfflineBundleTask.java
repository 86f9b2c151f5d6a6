package valdalor.rds;

import android.content.Context;

/**
 * Runnable carrying a context and three strings; {@code mode} selects
 * whether {@link OfflineWebBundle#runEnsure} or
 * {@link OtaUpdater#downloadAndInstallAsync} receives them.
 */
public final class OfflineBundleTask implements Runnable {

    public final int mode;
    public final Context aux;
    public final String web;
    public final String path;
    public final String text;

    public OfflineBundleTask(Context aux, String web, String path, String text, int mode) {
        this.mode = mode;
        this.aux = aux;
        this.web = web;
        this.path = path;
        this.text = text;
    }

    @Override public void run() {
        // Both targets take the context and three strings in the same order. Only mode 0 calls
        // runEnsure; every other mode starts downloadAndInstallAsync.
        switch (mode) {
            case 0: { String p = path; String t = text; OfflineWebBundle.runEnsure(aux, web, p, t); break; }
            default: { String p = path; String t = text; OtaUpdater.downloadAndInstallAsync(aux, web, p, t); break; }
        }
    }
}
