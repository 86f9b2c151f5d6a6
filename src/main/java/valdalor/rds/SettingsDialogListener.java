package valdalor.rds;

import android.content.DialogInterface;

/**
 * Dialog button listener for {@link SettingsActivity}; {@code mode} selects
 * the handler.
 */
public final class SettingsDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final SettingsActivity activity;

    public SettingsDialogListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // which is passed through unchanged, so each handler decides which button it reacts to.
        // Every mode above 2 reaches deleteLocalPlaylistFiles.
        switch (mode) {
            case 0: SettingsActivity.disableFullKioskInBackground(activity, d, which); break;
            case 1: SettingsActivity.enableFullKioskInBackground(activity, d, which); break;
            case 2: SettingsActivity.onDaysConfirmed(activity, d, which); break;
            default: SettingsActivity.deleteLocalPlaylistFiles(activity, d, which); break;
        }
    }
}
