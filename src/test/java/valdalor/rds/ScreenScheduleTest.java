/*
 * Checks that an off window from a server reply starts the dark screen only once the screen has
 * gone untouched for IDLE_BEFORE_DARK_MS, and that the next schedule edge is then booked as an
 * alarm. ScreenSchedule.onReply gets a reply whose window covers every day, and the main looper's
 * clock is advanced to reach the idle limit.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenScheduleTest {

    /**
     * Equal off and on times switch each listed day off for its whole length, so every instant is
     * in an off window.
     */
    private static final String ALWAYS_OFF =
            "{\"screen_schedule\":[{\"days\":\"1,2,3,4,5,6,7\",\"off\":\"00:00\",\"on\":\"00:00\"}]}";

    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void anOffWindowShowsTheDarkScreenOnceNobodyTouchesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        // Robolectric restarts the clock for each test while the monitor's static state stays.
        IdleMonitor.releaseLease();
        // The interaction counted here is what holds the dark screen back.
        IdleMonitor.noteInteraction();
        ScreenSchedule.onReply(app, p, new JSONObject(ALWAYS_OFF));
        pass(10);
        // Someone just touched the screen: the dark screen waits.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once the idle delay has passed, the dark screen is started.
        pass(ScreenSchedule.IDLE_BEFORE_DARK_MS);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ScheduledOffActivity.class.getName(), started.getComponent().getClassName());
        // The next edge is booked.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }
}
