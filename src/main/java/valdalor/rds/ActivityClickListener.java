/*
 * Routes a view click to one static handler chosen by kind: 0 dismisses the license-expired
 * screen, 1 handles the main menu button, 2 opens pairing manual entry, 3 cancels on the stop
 * screen, and any other value acknowledges the welcome screen.
 */
package valdalor.rds;

import android.app.Activity;
import android.view.View;

/**
 * Listener de clic que reenvía el evento a la actividad según {@code kind}.
 */
public final class ActivityClickListener implements View.OnClickListener {

    public final int kind;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The stored activity is cast to the class that kind selects. For example, new
        // ActivityClickListener(stopActivity, 3) calls StopActivity.onCancelClick; a mismatched
        // pair throws ClassCastException on click.
        switch (kind) {
            case 0:
                LicenseExpiredActivity.onDismissButtonClick((LicenseExpiredActivity) activity, view);
                return;
            case 1:
                MainActivity.handleMenuButtonClick((MainActivity) activity, view);
                return;
            case 2:
                PairingActivity.onManualEntryClicked((PairingActivity) activity, view);
                return;
            case 3:
                StopActivity.onCancelClick((StopActivity) activity, view);
                return;
            default:
                WelcomeActivity.onGotItClicked((WelcomeActivity) activity, view);
        }
    }
}
