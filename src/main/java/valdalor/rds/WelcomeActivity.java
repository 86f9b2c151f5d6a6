package valdalor.rds;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/**
 * First-start card: WebView and notification notes, a live pairing code, and the first-run
 * permission request on dismissal.
 */
public class WelcomeActivity extends Activity {
    public static final String PREF_WELCOME_SHOWN = "welcome_banner_shown";
    /**
     * The first dismissal may request permissions; any later one just closes the card.
     */
    private boolean asked = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only a change from unpaired to paired closes the card; a device paired at start keeps it up.
     */
    private boolean pairedAtStart;
    private String codeShown;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) return;
            if (!pairedAtStart && isPaired()) {
                AppLogger.i("ONBOARDING", "paired while the welcome card was up: closing it");
                finish();
                return;
            }
            showPairingCode(PairingActivity.liveCode());
            // Reposts itself every second until onDestroy removes it or the activity is finishing.
            handler.postDelayed(this, 1000L);
        }
    };
    private boolean isPaired() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return ManualEntryGate.isPaired(prefs.getString("usuari", ""), prefs.getString("num_serie", ""));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Marked as shown as soon as the card is created, before the user dismisses it.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(PREF_WELCOME_SHOWN, true).apply();
        showWebViewWarningIfOutdated();
        showNotificationReasonIfAsked();
        MaterialButton okButton = findViewById(R.id.btnWelcomeOk);
        okButton.setOnClickListener(this::onGotItClicked);
        // Keep the whole card on-screen regardless of the screen size.
        fitCardToScreen();
        // The pairing strip shows the live pairing code, refreshed every second; the card
        // closes itself if the device gets paired while it is up.
        pairedAtStart = isPaired();
        handler.post(tick);
        AppLogger.i("ONBOARDING", "Welcome overlay shown");
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    private void showPairingCode(String live) {
        // An unchanged code skips all view work; a null or empty code hides the strip.
        if (live == null ? codeShown == null : live.equals(codeShown)) return;
        this.codeShown = live;
        View strip = findViewById(R.id.welcomePairStrip);
        TextView codeView = findViewById(R.id.tvWelcomePairCode);
        if (strip == null || codeView == null) return;
        if (live == null || live.isEmpty()) {   // no code yet: hide the strip
            strip.setVisibility(View.GONE);
            return;
        }
        codeView.setText(live);
        strip.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the card inside the visible width: a fixed card width larger than the
     * screen width minus 64dp is reduced to that.
     */
    private void fitCardToScreen() {
        try {
            View card = findViewById(R.id.welcomeCardColumn);
            if (card == null) return;
            int screenWidthDp = getResources().getConfiguration().screenWidthDp;
            float dp = getResources().getDisplayMetrics().density;
            // E.g. a 400dp-wide screen at density 2 allows (400 − 64) × 2 = 672px. Only a fixed
            // positive width is shrunk; match_parent and wrap_content stay as they are.
            int allowed = Math.round((screenWidthDp - 64) * dp);
            ViewGroup.LayoutParams lp = card.getLayoutParams();
            if (lp != null && lp.width > 0 && allowed > 0 && lp.width > allowed) {
                lp.width = allowed;
                card.setLayoutParams(lp);
            }
        } catch (Throwable ignored) {
        }
    }

    private void showWebViewWarningIfOutdated() {
        TextView warning = findViewById(R.id.tvWelcomeWebView);
        if (warning == null || !WebViewInfo.isOutdated(this)) return;
        warning.setText(getString(R.string.webview_outdated_warn,
                WebViewInfo.chromeMajor(this), WebViewInfo.MIN_MODERN_CHROME));
        warning.setVisibility(View.VISIBLE);
        AppLogger.w("ONBOARDING", "First-start warning: WebView Chromium "
                + WebViewInfo.chromeMajor(this) + " is below " + WebViewInfo.MIN_MODERN_CHROME);
    }

    private void showNotificationReasonIfAsked() {
        try {
            View reason = findViewById(R.id.tvWelcomeNotif);
            if (reason != null) reason.setVisibility(
                    PermissionHelper.notificationPermissionMissing(this)
                            ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {
        }
    }

    // Static forwarder to a private member, used by the listener classes.
    static void onGotItClicked(WelcomeActivity a, View v) { a.onGotItClicked(v); }

    private void onGotItClicked(View v) {
        onGotIt();
    }

    @Override
    public void onBackPressed() {
        onGotIt();
    }

    private void onGotIt() {
        // Button taps and system back both end up here; mark that a person is
        // present before anything else.
        OnboardingPrompts.markPersonPresent();
        // A second dismissal, e.g. after an unanswered request, closes the card.
        if (asked) {
            finish();
            return;
        }
        asked = true;
        try {
            // True when the blocking permission request went out; the system
            // dialog then covers this screen.
            if (PermissionHelper.requestFirstRunIfNeeded(this)) return;
        } catch (Throwable t) {
            AppLogger.w("ONBOARDING", "onboarding permission request failed: " + t.getMessage());
        }
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with any other request code leave the card open.
        if (requestCode == PermissionHelper.REQUEST_ONBOARDING) {
            // Refresh the service notification now that the permission has been answered.
            ServiceNotification.refresh(getApplicationContext());
            finish();
        }
    }
}
