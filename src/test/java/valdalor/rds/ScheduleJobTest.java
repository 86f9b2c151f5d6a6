/*
 * Exercises timed screen behaviour on the main looper's virtual clock: the daily restart alarm and
 * the handover screen used when the device cannot reboot, the nonce-checked relaunch that
 * RemoteRestart reports back, the dark screen of an off window, and idle dimming of the player.
 * Time moves only through pass, and alarms are read from AlarmManager's shadow. Some checks rest
 * on static state in the classes under test, such as RemoteRestart's quiet window and
 * ScheduledOffActivity's showing mark, so tests take their activities through pause, stop and
 * destroy.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** Scheduled restart, remote UI restart, screen on/off schedule, idle dimming. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest {

    /**
     * Runs every main-looper task due within ms, moving the virtual clock forward.
     */
    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ShadowAlarmManager alarms(Context app) {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void anAbandonedHandoverBooksTheNextSlot() {
        Application app = RuntimeEnvironment.getApplication();
        // Restart enabled at 03:30 on all seven days, so the next slot is at most a day away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("restart", true)
                .putString("preferences_time", "03:30")
                .putStringSet("dies", new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7"))).commit();
        RestartScheduler.scheduleNext(app);
        ShadowAlarmManager.ScheduledAlarm booked = alarms(app).getNextScheduledAlarm();
        // nextRestartAt yields the slot the alarm was booked for, and that alarm targets
        // RestartAlarmReceiver.
        long slot = RestartScheduler.nextRestartAt(app);
        assertEquals(slot, booked.triggerAtTime);
        assertEquals(RestartAlarmReceiver.class.getName(),
                shadowOf(booked.operation).getSavedIntent().getComponent().getClassName());

        // The one-shot alarm fires (used up); a device that cannot reboot hands the screen over.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(booked.operation);
        // The clock has passed the slot (the marker stands for it: the search starts after it).
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(RestartScheduler.PREF_FIRED_MARKER, slot + 1000).commit();
        // The fired marker lies past the slot, so the handover starts and the next booking
        // searches from after it.
        RestartScheduler.restartNow(app);
        Intent handover = shadowOf(app).getNextStartedActivity();
        assertEquals(ScheduledRestartActivity.class.getName(), handover.getComponent().getClassName());
        ActivityController<ScheduledRestartActivity> c =
                Robolectric.buildActivity(ScheduledRestartActivity.class, handover).setup();
        // It loses the front before the kill: the restart is given up, and the next day is booked.
        c.pause();
        // Pausing the handover screen before the restart finishes it.
        assertTrue(c.get().isFinishing());
        ShadowAlarmManager.ScheduledAlarm next = alarms(app).getNextScheduledAlarm();
        assertNotNull(next);
        // The next alarm is one day on, 86,400,000 ms after the slot, accepted within an hour
        // either way.
        assertEquals(slot + 24 * 3600_000L, next.triggerAtTime, 3600_000L);
    }

    @Test
    public void remoteRestartIsReportedOnlyWhenMainActivityComesWithItsNonce() {
        Application app = RuntimeEnvironment.getApplication();
        int[] acks = {0};
        // The counter lives in an array so the lambda can increment it; each call is one
        // acknowledgement.
        RemoteRestart.request(app, "test", () -> acks[0]++);
        pass(RemoteRestart.RELAUNCH_DELAY_MS);
        Intent ui = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), ui.getComponent().getClassName());
        // The relaunch carries a nonce, and only a creation with that intent counts.
        assertNotNull(ui.getStringExtra(RemoteRestart.EXTRA_NONCE));
        // A launch without the nonce reports nothing.
        RemoteRestart.onMainActivityCreated(new Intent(app, MainActivity.class));
        assertEquals(0, acks[0]);
        RemoteRestart.onMainActivityCreated(ui);
        // A second creation with the same intent adds nothing: one order is acknowledged once.
        RemoteRestart.onMainActivityCreated(ui);
        assertEquals(1, acks[0]);
        // Inside the quiet window a new order is ignored.
        RemoteRestart.request(app, "again", () -> acks[0]++);
        // No launch within the delay, because the order fell in the quiet window after the first
        // one completed.
        pass(RemoteRestart.RELAUNCH_DELAY_MS);
        assertNull(shadowOf(app).getNextStartedActivity());

        // After the quiet window, a relaunch that never shows is not reported; a late one still is.
        pass(RemoteRestart.QUIET_AFTER_DONE_MS);
        RemoteRestart.request(app, "third", () -> acks[0]++);
        // Waiting past the verification time without creating MainActivity fails the check; the
        // launched intent is kept for later.
        pass(RemoteRestart.RELAUNCH_DELAY_MS + RemoteRestart.VERIFY_MS);
        Intent late = shadowOf(app).getNextStartedActivity();
        assertEquals(1, acks[0]);
        // A failed verification holds new orders back for a while.
        RemoteRestart.request(app, "fourth", () -> acks[0]++);
        pass(RemoteRestart.RELAUNCH_DELAY_MS);
        // After the failed verification the fourth order starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        RemoteRestart.onMainActivityCreated(late);
        // The third order's nonce arriving late still counts, bringing the total to two.
        assertEquals(2, acks[0]);
    }

    @Test
    public void theDarkScreenIsBlackAndGoesOnATouchOrWhenTheWindowEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ScheduledOffActivity> c = Robolectric.buildActivity(ScheduledOffActivity.class).setup();
        // On create, the window's brightness is exactly the class's BRIGHTNESS value.
        assertEquals(ScheduledOffActivity.BRIGHTNESS, c.get().getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(ScheduledOffActivity.isShowing());
        // A single ACTION_DOWN at (1,1) is enough to close it.
        c.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(c.get().isFinishing());
        // The finish goes through as on a device (onPause clears the static "showing" mark).
        c.pause().stop().destroy();

        // Outside any off window the schedule takes the dark screen away.
        ActivityController<ScheduledOffActivity> d = Robolectric.buildActivity(ScheduledOffActivity.class).setup();
        // An empty schedule has no off window, so the showing dark screen is told to close.
        ScreenSchedule.onReply(app, PreferenceManager.getDefaultSharedPreferences(app),
                new JSONObject("{\"screen_schedule\":[]}"));
        // 10 ms lets the work posted to the main looper run.
        pass(10);
        assertTrue(d.get().isFinishing());
        d.pause().stop().destroy();
    }

    @Test
    public void aPlayerSurfaceDimsWhenIdleAndComesBackOnATouch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resets the static idle state left by earlier tests and counts a fresh interaction.
        IdleMonitor.releaseLease();
        IdleMonitor.noteInteraction();
        // Dims the player after 30 seconds without interaction.
        IdleDim.handleServerResponse(app, new JSONObject("{\"idle_dim_seconds\":30}"));
        pass(10);
        ActivityController<PlayerActivity> c =
                Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup();
        PlayerActivity player = c.get();
        pass(29_000);
        // At about 29 s since the interaction the window is not dimmed; 2 s later, past 30 s, it
        // is.
        assertFalse(player.getWindow().getAttributes().screenBrightness == IdleDim.DIM_LEVEL);
        pass(2_000);
        assertEquals(IdleDim.DIM_LEVEL, player.getWindow().getAttributes().screenBrightness, 0f);
        // A touch removes the dim, and brightness returns to the system's own setting.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pass(10);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                player.getWindow().getAttributes().screenBrightness, 0f);
        c.pause().stop().destroy();
    }
}
