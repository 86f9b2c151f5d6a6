package valdalor.rds;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Dims the screen of a player surface (its window brightness) after the idle
 * time the panel sets in {@code idle_dim_seconds} (0 = never); a touch or a
 * page's hold lease brings the brightness back.
 */
final class IdleDim {

    private static final String TAG = "IDLEDIM";
    /** Reply key, also the pref holding the seconds. */
    static final String KEY = "idle_dim_seconds";
    /** Window brightness while dimmed. */
    static final float DIM_LEVEL = 0.1f;

    private static volatile long sThresholdMs = -1L;
    private static WeakReference<Activity> sSurface = new WeakReference<>(null);
    private static String sSurfaceName = "";
    private static boolean sDimmed;

    private static final IdleMonitor.Listener sListener = new IdleMonitor.Listener() {
        @Override public String idleName() { return "idle-dim " + sSurfaceName; }
        @Override public long idleThresholdMs() { return sThresholdMs; }
        @Override public void onIdle() { dim(); }
        @Override public void onInteraction() { undim(); }
    };

    private IdleDim() {}

    /** Stores a new idle_dim_seconds (0..86400) and applies it to the shown surface. */
    public static void handleServerResponse(Context ctx, JSONObject response) {
        Integer s = PanelValue.integer(response, KEY);
        if (s == null || s < 0 || s > 86400) {
            if (PanelValue.raw(response, KEY) != null) PanelSettings.ignored(response, KEY);
            return;
        }
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        if (p.getInt(KEY, 0) == s) return;
        p.edit().putInt(KEY, s).apply();
        sThresholdMs = s * 1000L;
        AppLogger.i(TAG, "idle dim " + (s == 0 ? "off" : "after " + s + " s") + " from the panel");
        PanelSettings.onMain(() -> {
            undim();
            IdleMonitor.noteActivityFor(sListener);
        });
    }

    /** A player surface came to the front: its countdown to dim starts. */
    public static void onSurfaceResumed(Activity activity, String surface) {
        if (sThresholdMs < 0) {
            sThresholdMs = PreferenceManager.getDefaultSharedPreferences(activity).getInt(KEY, 0) * 1000L;
        }
        sSurface = new WeakReference<>(activity);
        sSurfaceName = surface;
        sDimmed = false;
        IdleMonitor.register(sListener);
        IdleMonitor.noteActivityFor(sListener);
    }

    public static void onSurfacePaused(Activity activity) {
        if (sSurface.get() != activity) return;
        undim();
        IdleMonitor.unregister(sListener);
        sSurface = new WeakReference<>(null);
    }

    private static void dim() {
        Activity a = sSurface.get();
        if (a == null || a.isFinishing()) return;
        Window w = a.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // A window already darker (the panel switched the screen off) stays as it is.
        if (lp.screenBrightness >= 0 && lp.screenBrightness <= DIM_LEVEL) return;
        lp.screenBrightness = DIM_LEVEL;
        w.setAttributes(lp);
        sDimmed = true;
        AppLogger.i(TAG, sSurfaceName + " dimmed");
    }

    private static void undim() {
        Activity a = sSurface.get();
        if (!sDimmed || a == null) return;
        sDimmed = false;
        ScreenControl.applyWindowState(a);
    }
}
