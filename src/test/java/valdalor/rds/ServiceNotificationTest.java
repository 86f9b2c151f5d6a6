/*
 * Checks ServiceNotification's static helpers, which decide when the notification permission must
 * be asked and what text the notification shows, and the notification that build assembles.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationTest {

    @Test
    public void runtimePermissionOnlyFromAndroid13AndNotOnTv() {
        // 33 is the first level that needs the runtime permission; 32 does not, and a TV never
        // does, even at 35.
        assertTrue(ServiceNotification.needsRuntimePermission(33, false));
        assertFalse(ServiceNotification.needsRuntimePermission(32, false));
        assertFalse(ServiceNotification.needsRuntimePermission(35, true));
    }

    @Test
    public void contentLabelFollowsTheKioskMode() {
        // Web mode shows the URL, offline shows nothing, an empty mode falls back to the name, and
        // all-null input yields an empty string rather than an exception.
        assertEquals("https://site.example/", ServiceNotification.contentLabel("web", "Lobby", "https://site.example/"));
        assertEquals("", ServiceNotification.contentLabel("offline", "Lobby", "https://site.example/"));
        assertEquals("Lobby", ServiceNotification.contentLabel("", "Lobby", "https://site.example/"));
        assertEquals("", ServiceNotification.contentLabel(null, null, null));
    }

    @Test
    public void stopActionOpensStopActivity() {
        Context app = RuntimeEnvironment.getApplication();
        Notification n = ServiceNotification.build(app);
        assertEquals(ServiceNotification.CHANNEL_ID, n.getChannelId());
        // The only action's PendingIntent must target StopActivity, read back from the saved
        // intent.
        assertEquals(1, n.actions.length);
        assertEquals(StopActivity.class.getName(),
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
    }
}
