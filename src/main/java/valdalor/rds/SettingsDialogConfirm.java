/*
 * Forwards a dialog button press to one of three static handlers, adding the dialog and button
 * index to three stored values. The mode decides how owner, source and extra are cast, so
 * constructor arguments must match the mode or the click throws ClassCastException.
 */
package valdalor.rds;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Dialog button listener carrying three values; {@code mode} selects the
 * handler and how the values are cast:
 * <ul>
 *   <li>{@code 0} — {@link MediaAccessPrompt#openAllFilesAccess}</li>
 *   <li>{@code 1} — {@link SettingsActivity#savePasscode}</li>
 *   <li>other — {@link SettingsActivity#saveWifiConfig}</li>
 * </ul>
 */
public final class SettingsDialogConfirm implements DialogInterface.OnClickListener {

    public final int mode;
    public final Object owner;
    public final KeyEvent.Callback source;
    public final Object extra;

    public SettingsDialogConfirm(Object owner, KeyEvent.Callback source, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.source = source;
        this.extra = extra;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            // Mode 0 needs a Runnable owner, an Activity source and an Intent extra.
            case 0: MediaAccessPrompt.openAllFilesAccess((Runnable) owner, (Activity) source, (Intent) extra, dialog, which); break;
            case 1: SettingsActivity.savePasscode((SettingsActivity) owner, (EditText) source, (String) extra, dialog, which); break;
            // Any mode other than 0 or 1 needs a SettingsActivity and two TextInputEditText
            // fields.
            default: SettingsActivity.saveWifiConfig((SettingsActivity) owner, (TextInputEditText) source, (TextInputEditText) extra, dialog, which); break;
        }
    }
}
