package valdalor.rds;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog button listener carrying an activity and a runnable; {@code mode}
 * selects the handler:
 * <ul>
 *   <li>mode 0 — {@link MediaAccessPrompt#onMediaContinue}</li>
 *   <li>mode 1 — {@link ExitToLauncher#runExitToHome}</li>
 *   <li>mode 2 — {@link OnboardingPrompts#openSettingsAndContinue}</li>
 *   <li>mode 3 — {@link OnboardingPrompts#openPermissionAndContinue}</li>
 *   <li>mode 4 — {@link OnboardingPrompts#skipAndContinue}</li>
 *   <li>other — {@link OnboardingPrompts#dismissAndContinue}</li>
 * </ul>
 */
public final class ExitClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final Activity activity;
    public final Runnable runnable;

    public ExitClickListener(Activity activity, Runnable runnable) {
        // The two-argument form always means mode 0, the media-continue handler.
        this.mode = 0;
        this.activity = activity;
        this.runnable = runnable;
    }

    public ExitClickListener(Activity activity, Runnable runnable, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // Every branch passes activity, runnable, dialog and which in the same order; only the
        // handler differs. Any value above 4, or negative, reaches dismissAndContinue.
        switch (mode) {
            case 0: { Runnable r = runnable; MediaAccessPrompt.onMediaContinue(activity, r, d, which); break; }
            case 1: ExitToLauncher.runExitToHome(activity, runnable); break;
            case 2: OnboardingPrompts.openSettingsAndContinue(activity, runnable, d, which); break;
            case 3: OnboardingPrompts.openPermissionAndContinue(activity, runnable, d, which); break;
            case 4: OnboardingPrompts.skipAndContinue(activity, runnable, d, which); break;
            default: OnboardingPrompts.dismissAndContinue(activity, runnable, d, which); break;
        }
    }
}
