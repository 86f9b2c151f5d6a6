/*
 * Forwards a dialog button press, with the dialog and button index, to one of two handlers. Kind 0
 * confirms a pairing code from the view cast to EditText; any other kind clears the USB key in
 * SettingsActivity. If the activity's class does not match the kind, ClassCastException is thrown
 * on click.
 */
package valdalor.rds;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Listener de diálogo que reenvía el clic a PairingActivity o SettingsActivity
 * según {@code kind}.
 */
public final class PairingDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final AppCompatActivity activity;
    public final TextView view;

    public PairingDialogListener(AppCompatActivity activity, TextView view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                PairingActivity.onCodeConfirmed((PairingActivity) activity, (EditText) view, dialog, which);
                return;
            default:
                SettingsActivity.clearUsbKey((SettingsActivity) activity, view, dialog, which);
        }
    }
}
