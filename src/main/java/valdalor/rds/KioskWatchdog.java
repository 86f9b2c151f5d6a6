package valdalor.rds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * Brings the web kiosk back when its activity is gone (killed or crashed) while the service
 * runs. A kiosk that is only behind another screen, or the player stopped by the server, is
 * left alone.
 */
final class KioskWatchdog {

    private static final String TAG = "KIOSK_WATCHDOG";
    static final long PERIOD_MS = 60_000L;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static Context sApp;
    private static final Runnable TICK = KioskWatchdog::tick;

    private KioskWatchdog() {}

    /** Starts the check, once per process however often the service is started. */
    static void start(Context ctx) {
        sApp = ctx.getApplicationContext();
        HANDLER.removeCallbacks(TICK);
        HANDLER.postDelayed(TICK, PERIOD_MS);
    }

    private static void tick() {
        // The service stopped, or the operator exited: stop watching.
        if (!AutoStartUp.isRunning()) return;
        HANDLER.postDelayed(TICK, PERIOD_MS);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sApp);
        String mode = sp.getString("kiosk_mode", "");
        if (!"web".equals(mode) || sp.getInt("pref_stop_player", 0) != 0) return;
        if (PlayerStart.alive() || AppState.isOurUiForeground()) return;
        if (!PlayerStart.serviceMayStartPlayer(sp.getString("url", "url_tablet"), sp.getString("usuari", ""),
                sp.getString("num_serie", ""), mode)) return;
        if (!PlayerStart.claim("kiosk watchdog")) return;
        AppLogger.w(TAG, "web kiosk gone while the service runs: bringing it back");
        try {
            sApp.startActivity(new Intent(sApp, KioskBrowserActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (Throwable t) {
            AppLogger.w(TAG, "kiosk relaunch refused: " + t);
        }
    }
}
