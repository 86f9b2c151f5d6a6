package valdalor.rds;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

/**
 * Binds the settings slider, shown in percent, to the STREAM_MUSIC index and stores that index in
 * the `volume` pref.
 */
public final class VolumeControl {

    private VolumeControl() {}

    /** The stream's maximum level: at least 1, so the percent division never divides by zero;
     *  15 when there is no AudioManager. */
    static int maxLevel(AudioManager am, int streamType) {
        return am != null ? Math.max(1, am.getStreamMaxVolume(streamType)) : 15;
    }

    /** Slider change handler: shows the percent and, for user changes, sets the STREAM_MUSIC
     *  level and persists it. `fromUser` keeps programmatic value writes out of the persist path. */
    static void applySliderValue(TextView tv, int maxLevel, AudioManager am,
                                 SharedPreferences prefs, @SuppressWarnings("unused") Slider slider,
                                 float value, boolean fromUser) {
        int percent = (int) value;
        if (tv != null) tv.setText(percent + "%");
        if (!fromUser) return;    // a plain setValue is not a user change
        // Percent to index, e.g. 50% with maxLevel 15 gives round(7.5) = 8.
        int level = Math.round(percent * maxLevel / 100f);
        if (am != null) {
            // A refused volume change is swallowed, but the level is still persisted below.
            try { am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0); }
            catch (SecurityException ignored) {}
        }
        // Persist the raw 0..maxLevel index; percentages only appear at the display edge.
        prefs.edit().putInt("volume", level).apply();
    }

    /** Wire the settings slider to the STREAM_MUSIC level and persist changes to the shared
     *  `volume` pref, so a change survives a restart. */
    public static void bind(Activity activity) {
        final Slider slider = activity.findViewById(R.id.sliderVolume);
        final TextView tv = activity.findViewById(R.id.tvVolumeValue);
        if (slider == null) return;
        final AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final int maxLevel = maxLevel(am, AudioManager.STREAM_MUSIC);
        int level = PlayerVolume.sliderStart(prefs.contains("volume"), prefs.getInt("volume", 0),
                am != null ? am.getStreamVolume(AudioManager.STREAM_MUSIC) : maxLevel / 2, maxLevel);
        // Index to percent, e.g. 8 of 15 gives round(53.3) = 53%.
        int percent = Math.round(level * 100f / maxLevel);
        slider.setValue(percent);
        if (tv != null) tv.setText(percent + "%");
        slider.addOnChangeListener((changed, value, fromUser) ->
                applySliderValue(tv, maxLevel, am, prefs, changed, value, fromUser));
    }

}
