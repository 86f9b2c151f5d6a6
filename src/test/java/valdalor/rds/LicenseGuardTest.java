/*
 * Checks LicenseGuard's expired flag, which heartbeat replies set and clear, and checkAndAlert,
 * which opens LicenseExpiredActivity only while the flag is set.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseGuardTest {

    @Test
    public void stateFollowsTheReplyAndStaysWithoutIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A fresh app starts with the licence not expired.
        assertFalse(LicenseGuard.isLicenseExpired(app));
        // license_expired of 1 or true marks the licence expired and false clears it; the status
        // field has no part in it.
        LicenseGuard.handleHeartbeatResponse(app, new JSONObject("{\"status\":0,\"license_expired\":1}"));
        assertTrue(LicenseGuard.isLicenseExpired(app));
        // A reply that does not say, or no reply, leaves the licence expired.
        LicenseGuard.handleHeartbeatResponse(app, new JSONObject("{\"status\":0}"));
        LicenseGuard.handleHeartbeatResponse(app, null);
        assertTrue(LicenseGuard.isLicenseExpired(app));
        // Only an explicit false clears the flag, here in a reply with no status at all.
        LicenseGuard.handleHeartbeatResponse(app, new JSONObject("{\"license_expired\":false}"));
        assertFalse(LicenseGuard.isLicenseExpired(app));
        LicenseGuard.handleHeartbeatResponse(app, new JSONObject("{\"license_expired\":true}"));
        assertTrue(LicenseGuard.isLicenseExpired(app));
    }

    @Test
    public void alertOpensTheNoticeOnlyWhileExpired() throws Exception {
        // A plain activity is enough; the started intent is read from its shadow.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LicenseGuard.checkAndAlert(a);
        // While the licence is not expired, nothing is started.
        assertNull(shadowOf(a).getNextStartedActivity());
        // The flag is set through the activity as the Context, the same store checkAndAlert reads.
        LicenseGuard.handleHeartbeatResponse(a, new JSONObject("{\"license_expired\":1}"));
        LicenseGuard.checkAndAlert(a);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(LicenseExpiredActivity.class.getName(), started.getComponent().getClassName());
    }
}
