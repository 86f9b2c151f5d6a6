/*
 * Forwards a click, with the stored activity and the clicked view, to one of five static handlers
 * chosen by the action number set at construction.
 */
package valdalor.rds;

import android.view.View;

/**
 * Click listener for the buttons of {@link KioskBrowserActivity};
 * {@code action} selects the handler.
 */
public final class KioskClickListener implements View.OnClickListener {

    public final int action;

    public final KioskBrowserActivity activity;

    public KioskClickListener(KioskBrowserActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        switch (action) {
            case 0: KioskBrowserActivity.goHomeFromButton(activity, v); break;
            case 1: KioskBrowserActivity.checkPasscode(activity, v); break;
            case 2: KioskBrowserActivity.reloadOrGoHome(activity, v); break;
            case 3: KioskBrowserActivity.hideOverlayOnClick(activity, v); break;
            // Any action outside 0–3, negatives included, reaches goBackOnClick, so renumbering a
            // case changes existing listeners.
            default: KioskBrowserActivity.goBackOnClick(activity, v); break;
        }
    }
}
