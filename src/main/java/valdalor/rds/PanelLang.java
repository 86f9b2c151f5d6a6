package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The panel's "lang" setting: the UI language of the app (stored in the pref
 * "agent_lang"). Android 13+ applies it through LocaleManager; below it the
 * AndroidX per-app locale is used. Only the codes in VALUES are applied;
 * other values are logged and never stored.
 */
final class PanelLang {

    static final String KEY = "lang";
    // Pref holding the language the panel chose.
    static final String PREF = "agent_lang";
    private static final String TAG = "PANEL";
    static final String[] VALUES =
            {"es", "ca", "en", "fr", "de", "it", "pt", "ru"};

    private PanelLang() {}

    /**
     * Takes the language from a reply. Returns the supported code to apply,
     * null when the reply says nothing new.
     */
    public static String take(SharedPreferences p, JSONObject reply) {
        String lang = PanelValue.oneOf(reply, KEY, VALUES);
        if (lang == null) {
            // Only a key present with an unsupported value is logged; an absent key stays silent.
            if (PanelValue.raw(reply, KEY) != null) {
                PanelSettings.ignored(reply, KEY);
            }
            return null;
        }
        // The same language as last applied returns null, so a reply repeating it every poll does
        // nothing.
        if (!PanelSettings.isNew(p, KEY, lang)) {
            return null;
        }
        // The language pref and its rule-2 memory go into one editor and land together.
        SharedPreferences.Editor ed = p.edit().putString(PREF, lang);
        PanelSettings.remember(ed, KEY, lang);
        ed.apply();
        AppLogger.i(TAG, "UI language " + lang + " from the panel");
        return lang;
    }

    /**
     * Wraps a context with the stored panel language for the resources it
     * hands out. Only below API 33; from 33 the context is returned as is.
     */
    public static Context wrap(Context ctx) {
        try {
            // A null context passes through; from API 33 the locale is set through LocaleManager
            // in applyNow instead.
            if (ctx == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return ctx;
            String lang = stored(PreferenceManager.getDefaultSharedPreferences(ctx));
            if (lang != null) {
                Locale locale = new Locale(lang);
                // A copy of the current configuration, so the source context keeps its own locale.
                Configuration cfg = new Configuration(ctx.getResources().getConfiguration());
                cfg.setLocale(locale);
                return ctx.createConfigurationContext(cfg);
            }
        } catch (Throwable t) {
            // The untranslated context is the correct fallback.
        }
        return ctx;
    }

    /** The stored panel language constrained to the shipped ones, else null. */
    public static String stored(SharedPreferences p) {
        String v = p == null ? null : p.getString(PREF, null);
        if (v == null) return null;
        // A stored value outside VALUES is treated as unset and never applied.
        for (String s : VALUES) {
            if (s.equals(v)) return v;
        }
        return null;
    }

    /** Applies the locale now through AndroidX. */
    public static void applyNow(String lang) {
        // Without a context the LocaleManager path is skipped, so this always goes through
        // AndroidX.
        applyNow(null, lang);
    }

    /**
     * Applies the stored panel language at process start, below API 33 only.
     * A failure here must never block playback.
     */
    public static void onProcessStart(Context app) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                String lang = stored(PreferenceManager.getDefaultSharedPreferences(app));
                if (lang != null) applyNow(lang);
            }
        } catch (Throwable t) {
            AppLogger.w(TAG, "UI language not restored: " + t);
        }
    }

    /** Applies the locale now. Android 13+ -> LocaleManager; below or on failure -> AndroidX. */
    public static void applyNow(Context ctx, String lang) {
        try {
            if (lang == null || lang.isEmpty()) {
                return;
            }
            // When PanelLangT.set finds no LocaleManager it returns false and the AndroidX path
            // below still runs.
            if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && PanelLangT.set(ctx, lang)) {
                return;
            }
            LocaleListCompat current = AppCompatDelegate.getApplicationLocales();
            // Only the first locale's language is compared; an unchanged language is not set
            // again, so AppCompat does not recreate activities for nothing.
            if (current.isEmpty()
                    || !lang.equalsIgnoreCase(current.get(0).getLanguage())) {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang));
            }
        } catch (Throwable t) {
            AppLogger.w(TAG, "UI language not applied: " + t);
        }
    }
}
