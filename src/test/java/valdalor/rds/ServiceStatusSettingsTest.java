package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ServiceStatusSettingsTest {

    @Test
    public void rowsShowOnlyWhileTheirPermissionIsMissing() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setTheme(R.style.AppTheme);
        LinearLayout column = new LinearLayout(a);
        View anchor = new View(a);
        column.addView(anchor);
        a.setContentView(column);

        ShadowSettings.setCanDrawOverlays(false);
        ServiceStatusSettings.Views rows = ServiceStatusSettings.add(a, anchor);
        assertEquals(3, column.getChildCount());
        assertEquals(View.VISIBLE, rows.notifications.getVisibility());
        assertEquals(View.VISIBLE, rows.overlay.getVisibility());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        ServiceStatusSettings.refresh(a, rows);
        assertEquals(View.GONE, rows.notifications.getVisibility());
        assertEquals(View.GONE, rows.overlay.getVisibility());
    }
}
