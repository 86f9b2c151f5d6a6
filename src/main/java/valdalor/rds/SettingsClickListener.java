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
        // onRunFactoryResetClicked. The numbers are positional, so renumbering a case changes what
        // every listener built with the old number does.
        switch (action) {
            case 0: SettingsActivity.onSettingsButtonClicked(activity, v); break;
            case 1: SettingsActivity.onOpenDiagnosticsClicked(activity, v); break;
            case 2: SettingsActivity.onOpenDownloadsClicked(activity, v); break;
            case 3: SettingsActivity.onRemoteLoggingToggled(activity, v); break;
            case 4: SettingsActivity.onSettingsOptionClicked(activity, v); break;
            case 5: SettingsActivity.onRunWifiConfigClicked(activity, v); break;
            case 6: SettingsActivity.onProbeNowClicked(activity, v); break;
            case 7: SettingsActivity.onRefreshNowClicked(activity, v); break;
            case 8: SettingsActivity.showConfigureDialog(activity, v); break;
            case 9: SettingsActivity.onOpenWifiSettingsClicked(activity, v); break;
            case 10: SettingsActivity.onFactoryResetConfirmClicked(activity, v); break;
            case 11: SettingsActivity.onManageWifiClicked(activity, v); break;
            case 12: SettingsActivity.onClearDownloadsClicked(activity, v); break;
            case 13: SettingsActivity.onUpdateCredentialsClicked(activity, v); break;
            case 14: SettingsActivity.onFactoryResetClicked(activity, v); break;
            case 15: SettingsActivity.onEnableRootTest(activity, v); break;
            default: SettingsActivity.onRunFactoryResetClicked(activity, v); break;
        }
    }
}
