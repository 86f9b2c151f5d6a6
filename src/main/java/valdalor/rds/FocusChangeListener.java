package valdalor.rds;

import android.view.View;

/**
 * Focus listener for the three fields of {@link SettingsUser}; {@code field} selects the handler.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {

    public final int field;
    public final SettingsUser activity;

    public FocusChangeListener(SettingsUser activity, int field) {
        this.field = field;
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // 0 user, 1 device id; any other value is the password field.
        switch (field) {
            case 0: SettingsUser.onUserFocusChange(activity, v, hasFocus); break;
            case 1: SettingsUser.onDeviceIdFocusChange(activity, v, hasFocus); break;
            default: SettingsUser.onPasswordFocusChange(activity, v, hasFocus); break;
        }
    }
}
