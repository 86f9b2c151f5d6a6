/*
 * Exercises the log bundle's byte-tail trimming and its zip output. The first test checks keepTail
 * and the streaming Tail reader on the same mix of ASCII and two-byte text. The second feeds one
 * section of each kind through a builder backed by a redactor. It then unzips the bytes into a map
 * from entry name to text and checks the written files and the manifest that lists every section.
 */
package valdalor.rds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogBundleBuilderTest {

    @Test
    public void tailKeepsTheNewestBytesFromACharacterStart() throws Exception {
        // In UTF-8 the text is 10 bytes: three ASCII bytes, two two-byte characters, then three
        // more ASCII bytes.
        byte[] text = "abc\u00e9\u00e9xyz".getBytes(LogBundleBuilder.UTF8); // é is two bytes
        // A cut inside the second é drops its leftover byte.
        assertEquals("xyz", new String(LogBundleBuilder.keepTail(text, 4), LogBundleBuilder.UTF8));
        // A limit larger than the input returns every byte unchanged.
        assertArrayEquals(text, LogBundleBuilder.keepTail(text, 100));

        // Five bytes are exactly the second é plus "xyz", so the kept tail starts on a character
        // boundary and nothing is dropped, while total still counts all 10 bytes read.
        LogBundleBuilder.Tail t = new LogBundleBuilder.Tail(5);
        t.read(new ByteArrayInputStream(text));
        assertTrue(t.truncated());
        assertEquals(text.length, t.total);
        assertEquals("\u00e9xyz", t.text());

        LogBundleBuilder.Tail all = new LogBundleBuilder.Tail(64);
        all.read(new ByteArrayInputStream(text));
        assertFalse(all.truncated());
        assertArrayEquals(text, all.bytes());
    }

    @Test
    public void zipHoldsRedactedFilesAndAManifestOfEverySection() throws Exception {
        LogBundleRedactor r = new LogBundleRedactor().addDeviceKey("devkey123456");
        LogBundleBuilder b = new LogBundleBuilder(r);
        b.addText("app_log", "app/app_log.txt", "token devkey123456 sent", "truncated", "newest part");
        b.addJson("device", "device.json", new JSONObject().put("password", "hunter22"), null);
        b.addUnavailable("getprop", "system/getprop.txt", "exit 1");
        b.addError("network", "network.json", new IllegalStateException("secret devkey123456"));
        // The unavailable and error sections write no file, so the zip holds only the app log,
        // device.json and manifest.json, yet the manifest lists all four sections in the order
        // they were added.
        Map<String, String> zip = unzip(b.zip(new JSONObject().put("cmd_id", "c1")));

        assertEquals("token [REDACTED:device_key] sent", zip.get("app/app_log.txt"));
        assertFalse(zip.get("device.json").contains("hunter22"));
        assertEquals(3, zip.size());
        JSONObject m = new JSONObject(zip.get("manifest.json"));
        assertEquals("c1", m.getString("cmd_id"));
        JSONArray s = m.getJSONArray("sections");
        assertEquals("truncated", s.getJSONObject(0).getString("status"));
        assertEquals("ok", s.getJSONObject(1).getString("status"));
        assertEquals("unavailable", s.getJSONObject(2).getString("status"));
        // The error section's note is the exception's simple class name, and the redaction tally
        // counts one device_key hit.
        assertEquals("IllegalStateException", s.getJSONObject(3).getString("note"));
        assertEquals(1, m.getJSONObject("redaction").getJSONObject("by_rule").getInt("device_key"));
    }

    /**
     * Each entry is read into a map keyed by entry name, so a repeated name would keep only the
     * last entry's text.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> out = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) out.put(e.getName(), read(in));
        }
        return out;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toString("UTF-8");
    }
}
