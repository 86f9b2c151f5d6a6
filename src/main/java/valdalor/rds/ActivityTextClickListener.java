/*
 * Routes a view click to one of three static handlers, passing the stored activity, the text view
 * and the clicked view. The mode set at construction picks the handler and the casts, so a
 * mismatched pairing throws ClassCastException only when clicked.
 */
package valdalor.rds;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/**
 * Click listener carrying an activity and a text view:
 * <ul>
 *   <li>{@code 0} — {@link MediaAccessPrompt#onHintClicked}</li>
 *   <li>{@code 1} — {@link SettingsActivity#confirmRemoveUsbKey}</li>
 *   <li>other — {@link StopActivity#onConfirmClick}</li>
 * </ul>
 */
public final class ActivityTextClickListener implements View.OnClickListener {

    public final int mode;
    public final Activity activity;
    public final TextView textView;

    public ActivityTextClickListener(Activity activity, TextView textView, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            // Mode 0 casts only the text view, to MaterialButton; the activity goes through
            // uncast.
            case 0: MediaAccessPrompt.onHintClicked(activity, (MaterialButton) textView, view); break;
            case 1: SettingsActivity.confirmRemoveUsbKey((SettingsActivity) activity, textView, view); break;
            // Any mode other than 0 or 1, negatives included, lands here and needs a StopActivity
            // with an EditText.
            default: StopActivity.onConfirmClick((StopActivity) activity, (EditText) textView, view); break;
        }
    }
}
