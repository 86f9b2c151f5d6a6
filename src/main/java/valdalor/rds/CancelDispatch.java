/*
 * Forwards a dialog cancel, with the stored runnable and the dialog, to one of two static handlers
 * chosen by the action number.
 */
package valdalor.rds;

import android.content.DialogInterface;

/**
 * Dialog cancel listener for {@link MediaAccessPrompt}; {@code action}
 * selects the handler.
 */
public final class CancelDispatch implements DialogInterface.OnCancelListener {

    public final int action;

    public final Runnable runnable;

    public CancelDispatch(Runnable runnable, int action) {
        this.action = action;
        this.runnable = runnable;
    }

    @Override
    public void onCancel(DialogInterface d) {
        switch (action) {
            case 0: MediaAccessPrompt.cancelAllFilesAccess(runnable, d); break;
            // Every action other than 0 reaches onMediaExplanationDismissed.
            default: MediaAccessPrompt.onMediaExplanationDismissed(runnable, d); break;
        }
    }
}
