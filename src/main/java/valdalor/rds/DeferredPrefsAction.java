package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Runnable carrying a context, preferences and a string argument; the
 * constructor used selects whether {@link CleanMedia} or
 * {@link KioskCommands} handles them.
 */
public final class DeferredPrefsAction implements Runnable {

    public final int mode;
    public final Context aux;
    public final SharedPreferences prefs;
    public final String name;

    public DeferredPrefsAction(Context aux, SharedPreferences prefs, String name) {
        this.mode = 0;
        this.aux = aux;
        this.prefs = prefs;
        this.name = name;
    }

    public DeferredPrefsAction(SharedPreferences prefs, String name, Context aux) {
        // Parameter order alone selects mode 1, which sends the same three values to KioskCommands
        // instead of CleanMedia.
        this.mode = 1;
        this.prefs = prefs;
        this.name = name;
        this.aux = aux;
    }

    @Override
    public final void run() {
        // mode is only ever 0 or 1, fixed by the constructor used.
        switch (mode) {
            case 0: { SharedPreferences p = prefs; String n = name; CleanMedia.executeCommand(aux, p, n); break; }
            default: { String n = name; KioskCommands.runGoHome(aux, prefs, n); break; }
        }
    }
}
