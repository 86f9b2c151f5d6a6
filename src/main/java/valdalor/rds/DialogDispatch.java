/*
 * Forwards a dialog button press, with the dialog and the pressed button index, to one of five
 * static handlers. The stored target is cast per action, to a Runnable for actions 0–3 and an
 * Activity for any other value, so a mismatched target throws ClassCastException only when the
 * button is pressed.
 */
package valdalor.rds;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog button listener for {@link MediaAccessPrompt} and
 * {@link OnboardingPrompts}; {@code action} selects the handler.
 */
public final class DialogDispatch implements DialogInterface.OnClickListener {

    public final int action;
    public final Object target;

    public DialogDispatch(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                MediaAccessPrompt.skipAllFilesAccess((Runnable) target, dialog, which);
                break;
            case 1:
                MediaAccessPrompt.onMediaLater((Runnable) target, dialog, which);
                break;
            case 2:
                OnboardingPrompts.onAcceptClicked((Runnable) target, dialog, which);
                break;
            case 3:
                OnboardingPrompts.onContinueClicked((Runnable) target, dialog, which);
                break;
            // Reached by every action outside 0–3, negatives included.
            default:
                OnboardingPrompts.onCancelClicked((Activity) target, dialog, which);
                break;
        }
    }
}
