/*
 * Works out how images and videos are fitted to the screen from shared preferences, and records
 * once per install whether defaults follow the "panel" or the "legacy" mode. init stores that mode
 * under PREF. For a legacy screen it also fills in any missing orientation and stretch keys. The
 * getters then resolve a fit in a fixed order: an explicit fit value first, then the stretch
 * switch, then the mode's default. Until init has saved a mode, isPanel reports false, so every
 * getter behaves as legacy.
 */
package valdalor.rds;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

final class DisplayDefaults {
    static final String PREF = "display_defaults";
    static final String PANEL = "panel";
    static final String LEGACY = "legacy";

    static final String FIT_STRETCH = "stretch";
    static final String FIT_CONTAIN = "contain";
    static final String FIT_COVER = "cover";
    static final String FIT_NATIVE = "native";

    static final String NATURAL = "natural";

    static final String PREF_IMAGE_FIT = "image_fit";
    static final String PREF_STRETCH_IMAGES = "image_fit_screen";
    static final String PREF_STRETCH_VIDEO = "adjust";
    static final String PREF_VIDEO_FIT = "video_fit";

    /**
     * These are the values imageFit and videoFit accept as explicit choices; only images can be
     * set to cover.
     */
    static final String[] IMAGE_FITS = {FIT_STRETCH, FIT_CONTAIN, FIT_COVER};
    static final String[] VIDEO_FITS = {FIT_STRETCH, FIT_CONTAIN};

    private DisplayDefaults() {
    }

    /**
     * A screen that is already paired keeps the legacy behaviour, and an unpaired one gets the
     * panel defaults.
     */
    public static String decide(boolean paired) {
        return paired ? LEGACY : PANEL;
    }

    public static Map<String, Object> legacyWrites(boolean hasOrientation) {
        return legacyWrites(hasOrientation, true, true);
    }

    /**
     * Lists only the keys that are still missing, so values already stored are never overwritten;
     * for example (true, false, true) gives just {adjust=true}. The keys match PREF_STRETCH_VIDEO
     * and PREF_STRETCH_IMAGES.
     */
    public static Map<String, Object> legacyWrites(boolean hasOrientation,
                                                   boolean hasAdjust, boolean hasImageFitScreen) {
        Map<String, Object> w = new LinkedHashMap<>();
        if (!hasOrientation) w.put("screen_orientation", "landscape");
        if (!hasAdjust) w.put("adjust", true);
        if (!hasImageFitScreen) w.put("image_fit_screen", true);
        return w;
    }

    public static String defaultOrientation(boolean hasScreenshot) {
        return hasScreenshot ? NATURAL : "landscape";
    }

    /**
     * When PREF is absent the default LEGACY is read, so the result is false.
     */
    public static boolean isPanel(SharedPreferences sp) {
        return PANEL.equals(sp.getString(PREF, LEGACY));
    }

    /**
     * A stored switch wins; without one, stretching is on in legacy mode and off in panel mode.
     */
    public static boolean stretchVideo(SharedPreferences sp) {
        return sp.getBoolean(PREF_STRETCH_VIDEO, !isPanel(sp));
    }

    public static boolean stretchImages(SharedPreferences sp) {
        return sp.getBoolean(PREF_STRETCH_IMAGES, !isPanel(sp));
    }

    /**
     * Example: in panel mode with neither video_fit nor adjust stored, stretchVideo is false, so
     * the result is contain. In legacy mode with nothing stored the result is stretch. Native is
     * reached only in legacy mode with adjust saved as false.
     */
    public static String videoFit(SharedPreferences sp) {
        String explicit = sp.getString(PREF_VIDEO_FIT, null);
        if (FIT_STRETCH.equals(explicit) || FIT_CONTAIN.equals(explicit)) return explicit;
        if (stretchVideo(sp)) return FIT_STRETCH;
        return isPanel(sp) ? FIT_CONTAIN : FIT_NATIVE;
    }

    /**
     * Checks in the same order as videoFit, so the text names the branch that chose the fit.
     */
    public static String videoFitReason(SharedPreferences sp) {
        String explicit = sp.getString(PREF_VIDEO_FIT, null);
        if (FIT_STRETCH.equals(explicit) || FIT_CONTAIN.equals(explicit)) {
            return "set from the panel";
        }
        if (sp.contains(PREF_STRETCH_VIDEO)) return "\"Fit video size to screen\" switch";
        return isPanel(sp) ? "fresh-install default"
                : "default of a screen paired before 2.6.2";
    }

    public static String imageFit(SharedPreferences sp) {
        String explicit = sp.getString(PREF_IMAGE_FIT, null);
        if (FIT_STRETCH.equals(explicit) || FIT_CONTAIN.equals(explicit)
                || FIT_COVER.equals(explicit)) {
            return explicit;
        }
        // Stored values other than stretch, contain or cover are ignored and fall through here.
        if (stretchImages(sp)) return FIT_STRETCH;
        return isPanel(sp) ? FIT_CONTAIN : FIT_NATIVE;
    }

    /**
     * An explicit fit would override the switches, so it is dropped whenever a switch changes the
     * effective stretch value. The comparison is with the stored value, so this has to run before
     * the new switch values are saved; after that, nothing would differ and nothing would be
     * removed.
     */
    public static void onLocalSwitches(SharedPreferences sp, SharedPreferences.Editor ed,
                                       boolean newAdjust, boolean newImageFitScreen) {
        if (newAdjust != stretchVideo(sp)) ed.remove(PREF_VIDEO_FIT);
        if (newImageFitScreen != stretchImages(sp)) ed.remove(PREF_IMAGE_FIT);
    }

    public static void init(SharedPreferences sp) {
        try {
            // The mode is decided only once; later calls leave the stored choice alone.
            if (sp.contains(PREF)) return;
            boolean paired = ManualEntryGate.isPaired(sp.getString("usuari", ""),
                    sp.getString("num_serie", ""));
            String decided = decide(paired);
            SharedPreferences.Editor ed = sp.edit().putString(PREF, decided);
            // Only a legacy screen gets the extra keys, and only those it lacks.
            if (LEGACY.equals(decided)) {
                for (Map.Entry<String, Object> w : legacyWrites(
                        sp.contains("screen_orientation"), sp.contains(PREF_STRETCH_VIDEO),
                        sp.contains(PREF_STRETCH_IMAGES)).entrySet()) {
                    Object v = w.getValue();
                    // Map values are Objects, so each is written with the editor method for its
                    // type: booleans as booleans, anything else as its string form.
                    if (v instanceof Boolean) {
                        ed.putBoolean(w.getKey(), (Boolean) v);
                    } else {
                        ed.putString(w.getKey(), String.valueOf(v));
                    }
                }
            }
            // commit writes synchronously, so reads that follow in the same run already see the
            // mode.
            ed.commit();
            AppLogger.i("DISPLAY", "display defaults: " + decided
                    + (paired ? " (already paired)" : " (fresh install)"));
        } catch (Throwable t) {
            AppLogger.e("DISPLAY", "display defaults not decided: " + t);
        }
    }
}
