package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
    private int touched;
    private final IdleMonitor.Listener listener = new IdleMonitor.Listener() {
        @Override public String idleName() { return "test"; }
        @Override public long idleThresholdMs() { return 1000L; }
        @Override public void onIdle() { idle++; }
        @Override public void onInteraction() { touched++; }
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

    @Test
    public void firesOnceAfterTheThresholdAndAgainAfterATouch() {
        IdleMonitor.register(listener);
        pass(999);
        assertEquals(0, idle);
        pass(2);
        assertEquals(1, idle);
        pass(5000);
        assertEquals(1, idle);
        assertTrue(IdleMonitor.idleForMs() >= 6000);
        IdleMonitor.noteInteraction();
        assertEquals(1, touched);
        assertTrue(IdleMonitor.idleForMs() < 10);
        pass(1001);
        assertEquals(2, idle);
    }

    @Test
    public void aHoldLeaseKeepsItFromGoingIdle() {
        IdleMonitor.register(listener);
        IdleMonitor.holdAwakeFor(5, "test");
        pass(4000);
        assertEquals(0, idle);
        assertEquals(0L, IdleMonitor.idleForMs());
        // After the lease the idle time counts from its end.
        pass(1500);
        assertEquals(0, idle);
        pass(600);
        assertEquals(1, idle);
        // Released early: the countdown starts at the release.
        IdleMonitor.holdAwakeFor(60, "test");
        pass(2000);
        IdleMonitor.releaseLease();
        pass(999);
        assertEquals(1, idle);
        pass(2);
        assertEquals(2, idle);
    }
}
