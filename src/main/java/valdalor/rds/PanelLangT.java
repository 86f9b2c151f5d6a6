package valdalor.rds;

import android.app.LocaleManager;
import android.content.Context;
import android.os.LocaleList;

/** API 33+ locale set; touched only after a SDK_INT guard (ClassVerifier). */
final class PanelLangT {

    private PanelLangT() {}

    /**
     * True when the locale is applied, false when there is no LocaleManager.
     */
    public static boolean set(Context ctx, String lang) {
        LocaleManager lm = ctx.getApplicationContext()
                .getSystemService(LocaleManager.class);
        // No LocaleManager returns false so the caller falls back to AndroidX.
        if (lm == null) {
            return false;
        }
        LocaleList list = LocaleList.forLanguageTags(lang);
        // An equal list is left alone, so repeating the same language does not set it again.
        if (!java.util.Objects.equals(lm.getApplicationLocales(), list)) {
            lm.setApplicationLocales(list);
        }
        return true;
    }
}
