package valdalor.rds;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Runnable carrying an activity, a text view and a result flag;
 * {@code mode} selects whether {@link SettingsActivity} or
 * {@link SettingsUser} shows the result.
 */
public final class SettingsRefreshTask implements Runnable {

    public final int mode;
    public final AppCompatActivity activity;
    public final TextView tv;
    public final boolean applyResult;

    public SettingsRefreshTask(AppCompatActivity activity, TextView tv, boolean applyResult, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.tv = tv;
        this.applyResult = applyResult;
    }

    @Override
    public void run() {
        // Mode 0 needs a SettingsActivity and any other mode a SettingsUser. The field is
        // AppCompatActivity so both fit, and a mismatched mode throws ClassCastException.
        switch (mode) {
            case 0: SettingsActivity.showStatusResult((SettingsActivity) activity, tv, applyResult); break;
            default: SettingsUser.showRootResult((SettingsUser) activity, tv, applyResult); break;
        }
    }
}
