package valdalor.rds;

import android.app.Activity;

import com.google.android.material.button.MaterialButton;

/**
 * Runnable carrying an activity and a button; {@code mode} selects whether
 * {@link MediaAccessPrompt} or {@link OtaUpdater} handles them.
 */
public final class ButtonActionTask implements Runnable {

    public final int mode;
    public final Activity activity;
    public final MaterialButton button;

    public ButtonActionTask(Activity activity, MaterialButton button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
    }

    @Override public void run() {
        // Mode 0 refreshes the MediaAccessPrompt hint; every other mode posts the OtaUpdater
        // settings-entry state for the same button.
        switch (mode) {
            case 0: MediaAccessPrompt.refreshHintNow(activity, button); break;
            default: OtaUpdater.postSettingsEntryState(activity, button); break;
        }
    }
}
