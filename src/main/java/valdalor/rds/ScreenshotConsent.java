package valdalor.rds;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;

/**
 * Consent to pictures of the screen: given by switching on the app's accessibility service,
 * which Android makes the person at the device confirm. Without it the player's content is not
 * snapshotted. The prompt that leads there is offered once to a person at the player, and stays
 * in the admin settings while consent is missing.
 */
final class ScreenshotConsent {

    private static final String TAG = "SCREENSHOT";

    /** Set once the prompt was shown on the player, so it is not offered there again. */
    static final String PREF_PROMPTED = "screenshot_access_prompted";

    private ScreenshotConsent() {
    }

    public static boolean allowsCapture(Activity a) {
        return a != null && ScreenshotAccessibilityService.isEnabled(a);
    }

    /** Offers the prompt once, and only when someone has been seen at the screen. */
    public static void onPlayerResumed(Activity a) {
        try {
            if (allowsCapture(a) || !OnboardingPrompts.personSeen()) return;
            android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
            if (prefs.getBoolean(PREF_PROMPTED, false)) return;
            prefs.edit().putBoolean(PREF_PROMPTED, true).apply();
            show(a);
        } catch (Throwable t) {
            AppLogger.w(TAG, "consent prompt failed: " + t.getMessage());
        }
    }

    /** Adds a button after anchorView that opens the prompt; hidden once consent is given. */
    public static void addSettingsEntry(Activity a, View anchorView) {
        if (anchorView == null || !(anchorView.getParent() instanceof ViewGroup)) return;
        try {
            ViewGroup parent = (ViewGroup) anchorView.getParent();
            MaterialButton b = new MaterialButton(a);
            b.setAllCaps(false);
            b.setText(R.string.access_prompt_title);
            b.setVisibility(allowsCapture(a) ? View.GONE : View.VISIBLE);
            b.setOnClickListener(v -> show(a));
            parent.addView(b, parent.indexOfChild(anchorView) + 1, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Throwable t) {
            AppLogger.w(TAG, "consent entry failed: " + t.getMessage());
        }
    }

    private static void show(Activity a) {
        TvFocus.watch(new AlertDialog.Builder(a)
                .setTitle(R.string.access_prompt_title)
                .setMessage(R.string.access_prompt_body)
                .setPositiveButton(R.string.access_prompt_open_settings, (d, w) -> {
                    try {
                        a.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    } catch (Throwable t) {
                        AppLogger.w(TAG, "no accessibility settings screen: " + t.getMessage());
                    }
                })
                .setNegativeButton(R.string.home_prompt_later, null)
                .show());
    }
}
