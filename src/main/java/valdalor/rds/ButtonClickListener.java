package valdalor.rds;

import android.view.View;

/**
 * Click listener for the buttons of {@link SettingsUser}; {@code action} selects the handler.
 */
public final class ButtonClickListener implements View.OnClickListener {

    public final int action;
    public final SettingsUser activity;

    public ButtonClickListener(SettingsUser activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 0 save, 1 verify, 2 Wi-Fi, 3 pair by QR; any other value (the cancel button) opens the
        // player.
        switch (action) {
            case 0: SettingsUser.onSaveClick(activity, v); break;
            case 1: SettingsUser.onRefreshClick(activity, v); break;
            case 2: SettingsUser.onWifiClick(activity, v); break;
            case 3: SettingsUser.onPairClick(activity, v); break;
            default: SettingsUser.onPlayerClick(activity, v); break;
        }
    }
}
