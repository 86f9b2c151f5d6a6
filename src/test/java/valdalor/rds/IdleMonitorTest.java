package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IdleMonitorTest {

    private int idle;
    private final IdleMonitor.Listener listener = new IdleMonitor.Listener() {
        @Override public String idleName() { return "test"; }
        @Override public long idleThresholdMs() { return 1000L; }
        @Override public void onIdle() { idle++; }
        @Override public void onInteraction() { }
    };

    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Robolectric restarts the clock for each test while the monitor's static state stays.
    @Before
    public void setUp() {
        IdleMonitor.releaseLease();
        IdleMonitor.noteInteraction();
    }

    @After
    public void tearDown() {
        IdleMonitor.releaseLease();
        IdleMonitor.unregister(listener);
    }

    // The dimming (ScheduleJobTest) and the kiosk's idle return (KioskBrowserJobTest) cover the
    // threshold, a touch and a lease released early; a lease that simply runs out is left here.
    @Test
    public void aLeaseThatRunsOutCountsFromItsEndAndTheListenerFiresOnce() {
        IdleMonitor.register(listener);
        IdleMonitor.holdAwakeFor(5, "test");
        pass(4000);
        assertEquals(0, idle);
        assertEquals(0L, IdleMonitor.idleForMs());
        pass(1500);
        assertEquals(0, idle);
        pass(600);
        assertEquals(1, idle);
        // Still idle: no second call until someone touches the screen.
        pass(5000);
        assertEquals(1, idle);
    }
}
