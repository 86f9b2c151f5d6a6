/*
 * Checks two static helpers of Distribution: how a mount path maps to the path apps see, and which
 * cached files go when the package is replaced.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DistributionTest {

    @Test
    public void voldMountIsSeenUnderStorage() {
        // A volume name under /mnt/media_rw/ is rewritten to /storage/<name>; paths already under
        // /storage or elsewhere pass through unchanged.
        assertEquals("/storage/1234-ABCD", Distribution.appVisibleMount("/mnt/media_rw/1234-ABCD"));
        assertEquals("/storage/usbdisk", Distribution.appVisibleMount("/storage/usbdisk"));
        assertEquals("/mnt/usb_storage", Distribution.appVisibleMount("/mnt/usb_storage"));
        // The bare prefix with no volume name after it is left as is.
        assertEquals("/mnt/media_rw/", Distribution.appVisibleMount("/mnt/media_rw/"));
    }

    @Test
    public void packageReplacedDropsOnlyDownloadedUpdates() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both files sit in the same cache directory, so the cleanup cannot simply empty it: the
        // .apk goes and the image stays.
        File apk = new File(app.getCacheDir(), "ota-2.6.3.apk");
        File other = new File(app.getCacheDir(), "thumb.png");
        assertTrue(apk.createNewFile());
        assertTrue(other.createNewFile());
        Distribution.onPackageReplaced(app);
        assertFalse(apk.exists());
        assertTrue(other.exists());
    }
}
