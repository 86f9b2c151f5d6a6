/*
 * Forwards a click, with the stored activity and the clicked view, to a static handler chosen by
 * the action number fixed at construction.
 */
package valdalor.rds;

import android.app.Activity;
import android.view.View;

/**
 * Click listener forwarding to {@link ServiceStatusSettings} or
 * {@link OtaUpdater}; {@code action} selects the handler.
 */
public final class StatusClickListener implements View.OnClickListener {

    public final int action;
    public final Activity activity;

    public StatusClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        switch (action) {
            case 0: ServiceStatusSettings.onAllowClick(activity, v); break;
            case 1: ServiceStatusSettings.onOverlayClick(activity, v); break;
            // Every action other than 0 or 1 reaches OtaUpdater, not ServiceStatusSettings.
            default: OtaUpdater.onSettingsEntryClick(activity, v); break;
        }
    }
}
