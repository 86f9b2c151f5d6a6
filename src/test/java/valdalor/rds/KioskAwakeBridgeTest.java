/*
 * Checks KioskAwakeBridge.isOwnHost, which accepts a URL only over https on the home page's origin
 * or on a trusted host or one of its subdomains.
 */
package valdalor.rds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KioskAwakeBridgeTest {

    private static final String HOME = "https://kiosk.example/app/index.html";
    private static final String[] TRUSTED = {"signage-vendor.example"};

    private static boolean own(String url) {
        return KioskAwakeBridge.isOwnHost(url, HOME, TRUSTED);
    }

    @Test
    public void onlyTheHomeOriginAndTrustedHostsOverHttps() {
        assertTrue(own("https://kiosk.example/other?x=1"));
        // Host case is ignored and the default port 443 counts as the home origin; any other port
        // does not.
        assertTrue(own("https://KIOSK.example:443/"));
        assertFalse(own("http://kiosk.example/"));
        assertFalse(own("https://kiosk.example:8443/"));
        // A subdomain of the home host is refused, but a subdomain of a trusted host passes; a
        // name merely ending in the trusted string without a dot before it is refused.
        assertFalse(own("https://evil.kiosk.example/"));
        assertTrue(own("https://signage-vendor.example/p"));
        assertTrue(own("https://cdn.signage-vendor.example/p"));
        assertFalse(own("https://evilsignage-vendor.example/"));
        assertFalse(own("http://signage-vendor.example/"));
        // A file URL, a javascript URL and null are all refused.
        assertFalse(own("file:///sdcard/index.html"));
        assertFalse(own("javascript:alert(1)"));
        assertFalse(own(null));
        // With an empty home and no trusted hosts nothing matches.
        assertFalse(KioskAwakeBridge.isOwnHost("https://kiosk.example/", "", new String[0]));
    }
}
