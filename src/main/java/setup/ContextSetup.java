package setup;

import android.content.Context;

/**
 * Installs the app's secondary dex files (the multidex step the application base class also
 * takes). From API 21, the minimum this app runs on, ART loads every dex file of the APK itself,
 * so nothing is left to install.
 */
public final class ContextSetup {

    private ContextSetup() {
    }

    public static void apply(Context context) {
    }
}
