package valdalor.rds;

import android.os.SystemClock;

import org.json.JSONObject;

/**
 * Estado visible del agente (Activity, modo, ítem en pantalla y último evento).
 * Solo Strings/ints/longs volátiles.
 */
public final class AppState {

    private static volatile String sMode = "";
    private static volatile String sItem = "";         // solo el basename
    private static volatile int sIndex = -1;           // posición dentro de la ráfaga actual
    private static volatile int sCount = -1;           // ráfaga actual: total de ítems
    private static volatile long sItemStartedAt;          // elapsedRealtime() cuando se fijó el ítem
    private static volatile String sActivity = "";      // clase simple de la Activity en foreground
    private static volatile int sResumedActivities;     // Activities nuestras en RESUMED
    private static volatile int sStartedActivities;
    private static volatile String sLastEvent = "";
    private static volatile long sLastEventAt;            // elapsedRealtime() del último evento

    private AppState() {}

    public static void setMode(String m) { sMode = m == null ? "" : m; }

    /** Verdadero únicamente con una Activity nuestra en RESUMED. El contador no baja de cero. */
    public static boolean isOurUiForeground() { return sResumedActivities > 0; }

    public static int startedActivityCount() { return sStartedActivities; }
    public static void onActivityStarted() { sStartedActivities++; }
    public static void onActivityStopped() {
        // Counters are clamped at zero, so an unmatched stop or pause never leaves them negative.
        sStartedActivities--;
        if (sStartedActivities < 0) sStartedActivities = 0;
    }

    public static void onActivityResumed(String cls) {
        setActivity(cls);
        sResumedActivities++;
    }

    public static void onActivityPaused() {
        sResumedActivities--;
        if (sResumedActivities < 0) sResumedActivities = 0;
    }

    /** Ítem en pantalla: se guarda solo lo que sigue a la última '/', con su índice y
     *  el total de la ráfaga en curso. */
    public static void setItem(String item, int index, int count) {
        String it = item == null ? "" : item;
        int slash = it.lastIndexOf('/');
        // "dir/video.mp4" becomes "video.mp4". A trailing slash keeps the whole string, so "a/b/"
        // stays "a/b/".
        if (slash >= 0 && slash < it.length() - 1) it = it.substring(slash + 1);
        sItem = it;
        sIndex = index;
        // The fields are written one by one, so a concurrent toJson may see a mix of the old and
        // new item.
        sCount = count;
        // elapsedRealtime is monotonic and includes deep sleep, so wall-clock changes do not
        // affect the durations.
        sItemStartedAt = SystemClock.elapsedRealtime();
    }

    public static void setActivity(String simpleClassName) {
        sActivity = simpleClassName == null ? "" : simpleClassName;
    }

    /** Último evento significativo para el snapshot. */
    public static void note(String event) {
        sLastEvent = event == null ? "" : event;
        sLastEventAt = SystemClock.elapsedRealtime();
    }

    public static String mode() { return sMode; }

    /** Estado actual como JSON; los tiempos se miden con elapsedRealtime(). */
    public static JSONObject toJson() {
        JSONObject o = new JSONObject();
        // If put fails, the fields added so far are still returned.
        try {
            o.put("activity", sActivity);
            o.put("mode", sMode);
            o.put("item", sItem);
            o.put("item_index", sIndex);
            o.put("item_count", sCount);
            long now = SystemClock.elapsedRealtime();
            // A start time of 0 means the value was never set, and it is reported as -1.
            o.put("item_shown_for_ms", sItemStartedAt > 0 ? now - sItemStartedAt : -1);
            o.put("last_event", sLastEvent);
            o.put("last_event_ago_ms", sLastEventAt > 0 ? now - sLastEventAt : -1);
        } catch (Throwable ignored) {
        }
        return o;
    }
}
