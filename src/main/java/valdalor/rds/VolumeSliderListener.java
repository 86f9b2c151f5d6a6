package valdalor.rds;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

/**
 * Slider value-change callback forwarding every change to
 * {@link VolumeControl#applySliderValue} with the row's label, its stream's
 * maximum level, audio manager and preferences.
 */
public final class VolumeSliderListener implements Slider.OnChangeListener {
    public final TextView label;
    /**
     * Each slider row gets its own listener, which ties that row to one AudioManager stream.
     */
    public final int streamType;
    public final AudioManager audioManager;
    public final SharedPreferences prefs;

    public VolumeSliderListener(TextView label, int streamType, AudioManager audioManager,
                         SharedPreferences prefs) {
        this.label = label;
        this.streamType = streamType;
        this.audioManager = audioManager;
        this.prefs = prefs;
    }

    /**
     * Runs for every value change, including ones set from code; fromUser is passed through so the
     * handler can tell them apart.
     */
    @Override
    public void onValueChange(Slider slider, float value, boolean fromUser) {
        VolumeControl.applySliderValue(label, VolumeControl.maxLevel(audioManager, streamType),
                audioManager, prefs, slider, value, fromUser);
    }
}
