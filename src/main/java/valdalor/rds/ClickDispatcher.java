/*
 * Forwards a click, with the stored activity and the clicked view, to one of three static
 * handlers; the action number fixed at construction picks the handler.
 */
package valdalor.rds;

import android.view.View;

/**
 * Click listener for the buttons of {@link LogsActivity}; {@code action}
 * selects the handler.
 */
public final class ClickDispatcher implements View.OnClickListener {

    public final int action;
    public final LogsActivity activity;

    public ClickDispatcher(LogsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        switch (action) {
            case 0: LogsActivity.onCopyClick(activity, v); break;
            case 1: LogsActivity.onClearClick(activity, v); break;
            // Any action other than 0 or 1 runs onCloseClick.
            default: LogsActivity.onCloseClick(activity, v); break;
        }
    }
}
