/*
 * Checks that SettingsActivity shows a notifications row and an overlay row while their
 * permissions are missing and hides them once granted. The device is paired with fixed
 * preferences, the overlay permission is denied through ShadowSettings and a stock launcher is
 * made home before the screen is built. The rows are found by position relative to the server
 * address field, so they must stay the first and second siblings after etUrl in its parent; a
 * layout change there breaks the lookup. Granting both permissions and then pausing and resuming
 * the activity is what makes the screen recheck them.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** The two permission rows of the admin screen, as SettingsActivity adds them below the server address. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStatusSettingsTest {

    @Test
    public void rowsShowOnlyWhileTheirPermissionIsMissing() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("usuari", "demo")
                .putString("num_serie", "TAB1").putString("url", "http://127.0.0.1:9/")
                .putString("inicio_settings", "2").commit();
        ShadowSettings.setCanDrawOverlays(false);
        TestServer.stockLauncherIsHome(app);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        View url = c.get().findViewById(R.id.etUrl);
        ViewGroup column = (ViewGroup) url.getParent();
        // First sibling after the address field: the notifications row.
        TextView notifications = (TextView) column.getChildAt(column.indexOfChild(url) + 1);
        // Second sibling after the address field: the overlay row, whose text is the autostart
        // hint.
        TextView overlay = (TextView) column.getChildAt(column.indexOfChild(url) + 2);
        assertEquals(app.getString(R.string.notif_allow_hint), notifications.getText().toString());
        assertEquals(app.getString(R.string.autostart_allow_hint), overlay.getText().toString());
        assertEquals(View.VISIBLE, notifications.getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Granted in the system's screens while away: the rows go when the admin screen comes back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        // Both permissions change while the screen is away; only the resume, not the grant itself,
        // should hide the rows.
        c.pause().resume();
        assertEquals(View.GONE, notifications.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
