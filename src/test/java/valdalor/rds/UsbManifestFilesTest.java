package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbManifestFilesTest {

    private static final String SHA = "0123456789abcdef".repeat(4);

    private static JSONObject item(String path, String sha) throws Exception {
        return new JSONObject().put("path", path).put("sha256", sha);
    }

    @Test
    public void statusIsListedUnlistedOrAmbiguous() throws Exception {
        UsbManifestFiles mf = UsbManifestFiles.fromV1Items(new JSONArray()
                .put(item("media/a.jpg", SHA.toUpperCase()))
                .put(item("media/B.mp4", SHA)).put(item("media/b.MP4", SHA))
                .put(item("media/bad.jpg", "xyz")));
        assertEquals(UsbManifestFiles.Status.LISTED, mf.status("media/A.JPG"));
        assertEquals(SHA, mf.get("media/a.jpg").sha256);
        assertEquals(-1L, mf.get("media/a.jpg").size);
        // Two entries for one name on a case-blind stick: neither is trusted.
        assertEquals(UsbManifestFiles.Status.AMBIGUOUS, mf.status("media/b.mp4"));
        assertNull(mf.get("media/b.mp4"));
        // An entry without a valid hash lists nothing.
        assertEquals(UsbManifestFiles.Status.UNLISTED, mf.status("media/bad.jpg"));
        assertEquals(UsbManifestFiles.Status.UNLISTED, mf.status(null));
        assertEquals(UsbManifestFiles.Status.UNLISTED, UsbManifestFiles.empty().status("media/a.jpg"));
    }

    @Test
    public void relativePathAndHex() {
        File root = new File("/mnt/usb");
        assertEquals("rds-content/x/a.jpg",
                UsbManifestFiles.relativePath(root, new File("/mnt/usb/rds-content/x/a.jpg")));
        assertEquals("a.jpg", UsbManifestFiles.relativePath(new File("/mnt/usb/"), new File("/mnt/usb/a.jpg")));
        assertNull(UsbManifestFiles.relativePath(root, new File("/mnt/usb2/a.jpg")));
        assertNull(UsbManifestFiles.relativePath(root, root));
        assertTrue(UsbManifestFiles.isHex("aB09", 4));
        assertFalse(UsbManifestFiles.isHex("aB0", 4));
        assertFalse(UsbManifestFiles.isHex("aBg9", 4));
        assertFalse(UsbManifestFiles.isHex("\u0663\u0663", 2));
    }
}
