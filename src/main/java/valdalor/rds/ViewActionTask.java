package valdalor.rds;

import android.view.KeyEvent;
import android.view.View;

import com.google.android.material.internal.ViewUtils;

/**
 * Runnable carrying a target (activity or view) and a flag; {@code mode}
 * selects the method it is forwarded to.
 */
public final class ViewActionTask implements Runnable {

    public final int mode;
    /**
     * KeyEvent.Callback is implemented by both Activity and View, so one field holds either.
     */
    public final KeyEvent.Callback target;
    public final boolean visible;

    public ViewActionTask(KeyEvent.Callback target, boolean visible, int mode) {
        this.mode = mode;
        this.target = target;
        this.visible = visible;
    }

    @Override
    public void run() {
        // Modes 0 and 1 need a SettingsActivity target; any other mode casts the target to View.
        switch (mode) {
            case 0: SettingsActivity.refreshAfterFullKioskChange((SettingsActivity) target, visible); break;
            case 1: SettingsActivity.refreshAfterFullKioskChange((SettingsActivity) target, visible); break;
            default: ViewUtils.showKeyboard((View) target, visible); break;
        }
    }
}
