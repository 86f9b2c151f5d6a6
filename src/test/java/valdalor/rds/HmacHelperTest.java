/*
 * Exercises HmacHelper's hashing, comparison, signed URL building, token storage and migration of
 * stored codes. Signature tests build URLs and pull out the sig value with sig(), changing one
 * input at a time to show which inputs the signature covers. The token and code tests read and
 * write through SecurePrefs, the store the helper uses.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HmacHelperTest {

    /**
     * Quoted whenever it is used inside a regex, so its dots and slashes match literally.
     */
    private static final String EP = "https://player.example/suport/WebServiceTabletV2Android.php";

    /**
     * LinkedHashMap keeps insertion order, which the signed URL must reproduce as usr, ref, accio.
     * The usr value holds a space and an ampersand to show form encoding: "a b&c" becomes a+b%26c.
     */
    private static Map<String, String> params(String accio) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("usr", "a b&c");
        p.put("ref", "R1");
        p.put("accio", accio);
        return p;
    }

    @Test
    public void sha256IsLowercaseHexOfUtf8() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HmacHelper.sha256("abc"));
        // "é" hashed as its two UTF-8 bytes c3 a9, not as one Latin-1 byte.
        assertEquals("4a99557e4033c3539de2eb65472017cad5f9557f7a0625a09f1c3f6e2ba69c4c", HmacHelper.sha256("\u00e9"));
    }

    @Test
    public void constantTimeEqualsIsFalseOnNullOrDifference() {
        assertFalse(HmacHelper.constantTimeEquals(null, "x"));
        assertFalse(HmacHelper.constantTimeEquals("x", null));
        assertFalse(HmacHelper.constantTimeEquals(null, null));
        assertFalse(HmacHelper.constantTimeEquals("abc", "abd"));
        assertFalse(HmacHelper.constantTimeEquals("abc", "abcd"));
        assertTrue(HmacHelper.constantTimeEquals("abc", "abc"));
    }

    @Test
    public void signedUrlCarriesParamsInOrderThenTsSigAndVersion() throws Exception {
        // With an empty body and a fixed ts the only varying part is the signature, which the
        // regex accepts as any 64 lowercase hex characters, followed by sig_v=2.
        String url = HmacHelper.buildSignedUrlV2(EP, "gps", "R1", 1700000000L, params("gps"), "", "secret");
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(EP)
                + "\\?usr=a\\+b%26c&ref=R1&accio=gps&ts=1700000000&sig=[0-9a-f]{64}&sig_v=2"));
        // The token header goes on exactly these URLs.
        assertTrue(ApiTokenHeader.appliesTo(new URL(url)));
    }

    @Test
    public void signatureCoversBodyParamsAndTime() {
        // base is the reference signature: an identical call must reproduce it, and changing the
        // body, adding a param, moving ts from 100 to 101 or changing the key must each change it.
        String base = sig(HmacHelper.buildSignedUrlV2(EP, "logs", "R1", 100L, params("logs"), "lines=x", "k"));
        assertEquals(base, sig(HmacHelper.buildSignedUrlV2(EP, "logs", "R1", 100L, params("logs"), "lines=x", "k")));
        assertNotEquals(base, sig(HmacHelper.buildSignedUrlV2(EP, "logs", "R1", 100L, params("logs"), "lines=y", "k")));
        Map<String, String> more = params("logs");
        more.put("extra", "1");
        assertNotEquals(base, sig(HmacHelper.buildSignedUrlV2(EP, "logs", "R1", 100L, more, "lines=x", "k")));
        assertNotEquals(base, sig(HmacHelper.buildSignedUrlV2(EP, "logs", "R1", 101L, params("logs"), "lines=x", "k")));
        assertNotEquals(base, sig(HmacHelper.buildSignedUrlV2(EP, "logs", "R1", 100L, params("logs"), "lines=x", "other")));
        // A byte body signs the same as the text whose UTF-8 bytes it is.
        assertEquals(base, HmacHelper.signV2Bytes(100L, "R1", "logs", params("logs"),
                "lines=x".getBytes(StandardCharsets.UTF_8), "k"));
    }

    /**
     * Returns the text between "&sig=" and the next '&'; this relies on sig_v always following
     * sig, as the URL test requires.
     */
    private static String sig(String url) {
        int at = url.indexOf("&sig=") + 5;
        return url.substring(at, url.indexOf('&', at));
    }

    @Test
    public void tokenIsMadeOnceAndKeptAsApiToken() {
        Context app = RuntimeEnvironment.getApplication();
        // The token must be 64 lowercase hex characters, come back unchanged on a second call, and
        // be stored under api_token.
        String t = HmacHelper.getOrCreateToken(app);
        assertTrue(t.matches("[0-9a-f]{64}"));
        assertEquals(t, HmacHelper.getOrCreateToken(app));
        assertEquals(t, SecurePrefs.get(app).getString("api_token", ""));
    }

    @Test
    public void plainStoredCodesBecomeTheirHash() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = SecurePrefs.get(app);
        String userHash = HmacHelper.sha256("0000");
        // One code is plain and the other already hashed: migration must hash only the plain one,
        // since hashing userHash again would change it and fail the last assertion.
        sp.edit().putString("contrassenya_settings", "2016").putString("contraUser_settings", userHash).commit();
        HmacHelper.migrateCodesToSha256(app);
        assertEquals(HmacHelper.sha256("2016"), sp.getString("contrassenya_settings", ""));
        assertEquals(userHash, sp.getString("contraUser_settings", ""));
    }
}
