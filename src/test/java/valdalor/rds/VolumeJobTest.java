package valdalor.rds;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The volume (settings slider, player start) and the panel's language. */
@RunWith(RobolectricTestRunner.class)
public class VolumeJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void settingsSliderDrivesTheMusicStreamAndThePref() {
        prefs.edit().putString("url", "http://127.0.0.1:9/").putInt("volume", 9).commit();
        SettingsUser a = Robolectric.buildActivity(SettingsUser.class).setup().get();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Slider slider = a.findViewById(R.id.sliderVolume);
        TextView label = a.findViewById(R.id.tvVolumeValue);
        assertEquals(Math.round(9 * 100f / max), (int) slider.getValue());

        // A user's move on a slider row bound to the music stream sets the stream and the pref.
        new VolumeSliderListener(label, AudioManager.STREAM_MUSIC, am, prefs).onValueChange(slider, 40f, true);
        assertEquals(Math.round(40 * max / 100f), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(Math.round(40 * max / 100f), prefs.getInt("volume", -1));
        // A value set from code only shows.
        slider.setValue(80f);
        assertEquals("80%", label.getText().toString());
        assertEquals(Math.round(40 * max / 100f), prefs.getInt("volume", -1));
    }

    @Test
    public void playerStartLevelAndSliderStartFollowTheSavedLevel() {
        assertEquals(PlayerVolume.LEAVE_ALONE, PlayerVolume.atPlayerStart(false, 7));
        assertEquals(0, PlayerVolume.atPlayerStart(true, -3));
        assertEquals(15, PlayerVolume.sliderStart(true, 20, 3, 15));
        assertEquals(3, PlayerVolume.sliderStart(false, 20, 3, 15));
    }

    @Test
    public void panelLanguageIsStoredAndApplied() throws Exception {
        PanelSettings.apply(app, new JSONObject("{\"lang\":\"fr\"}"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("fr", prefs.getString(PanelLang.PREF, null));
        assertEquals("fr", app.getSystemService(android.app.LocaleManager.class).getApplicationLocales().toLanguageTags());
        // A language the app does not ship is not stored.
        PanelSettings.apply(app, new JSONObject("{\"lang\":\"xx\"}"));
        assertEquals("fr", prefs.getString(PanelLang.PREF, null));
    }
}
