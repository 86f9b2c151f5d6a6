package valdalor.rds;

import android.view.View;

/**
 * Click listener for the buttons of {@link SettingsActivity}; {@code action}
 * selects the static handler.
 */
public final class SettingsClickListener implements View.OnClickListener {

    public final int action;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Actions 0–15 map one to one; any other value, not only 16, runs
        // confirmExitApp. The numbers are positional, so renumbering a case changes what
        // every listener built with the old number does.
        switch (action) {
            case 0: SettingsActivity.openPairingScreen(activity, v); break;
            case 1: SettingsActivity.selectPlaylistKiosk(activity, v); break;
            case 2: SettingsActivity.selectWebKiosk(activity, v); break;
            case 3: SettingsActivity.selectOfflineKiosk(activity, v); break;
            case 4: SettingsActivity.showAdminPasscodeDialog(activity, v); break;
            case 5: SettingsActivity.showUserPasscodeDialog(activity, v); break;
            case 6: SettingsActivity.refreshOfflineSourceDropdown(activity, v); break;
            case 7: SettingsActivity.onFullKioskButtonTapped(activity, v); break;
            case 8: SettingsActivity.showDaysDialog(activity, v); break;
            case 9: SettingsActivity.showTimeDialog(activity, v); break;
            case 10: SettingsActivity.showCleanFolderDialog(activity, v); break;
            case 11: SettingsActivity.startLogsActivity(activity, v); break;
            case 12: SettingsActivity.showWifiConfigDialog(activity, v); break;
            case 13: SettingsActivity.openWifiSettings(activity, v); break;
            case 14: SettingsActivity.saveAndOfferMediaAccess(activity, v); break;
            case 15: SettingsActivity.openMainActivity(activity, v); break;
            default: SettingsActivity.confirmExitApp(activity, v); break;
        }
    }
}
