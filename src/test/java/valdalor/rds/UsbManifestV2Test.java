package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbManifestV2Test {

    private static final String SHA = "ab".repeat(32);
    private static final byte[] MANIFEST = ("{\"v\":2,\"key_id\":\"e7\",\"empresa_id\":\"42\",\"files\":"
            + "{\"rds-content/a.jpg\":{\"size\":3,\"sha256\":\"" + SHA + "\"}}}").getBytes(StandardCharsets.UTF_8);

    private static final EdDSAParameterSpec SPEC = EdDSANamedCurveTable.getByName(EdDSANamedCurveTable.ED_25519);

    private static EdDSAPrivateKey key(int seed) {
        byte[] s = new byte[32];
        Arrays.fill(s, (byte) seed);
        return new EdDSAPrivateKey(new EdDSAPrivateKeySpec(s, SPEC));
    }

    private static String pub(EdDSAPrivateKey k) {
        return UsbFileVerifier.toHex(k.getAbyte());
    }

    private static byte[] sign(EdDSAPrivateKey k, byte[] data) throws Exception {
        EdDSAEngine e = new EdDSAEngine(MessageDigest.getInstance(SPEC.getHashAlgorithm()));
        e.initSign(k);
        return (UsbFileVerifier.toHex(e.signOneShot(data)) + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void aKeyOfAnotherGenerationOrNoKeyIsToldApart() throws Exception {
        byte[] sig = sign(key(1), MANIFEST);
        assertEquals(UsbManifestV2.Code.KEY_MISMATCH,
                UsbManifestV2.evaluate(MANIFEST, sig, pub(key(2)), "e8", "42").code);
        UsbManifestV2.Outcome none = UsbManifestV2.evaluate(MANIFEST, sig, "", "", "42");
        assertEquals(UsbManifestV2.Code.NO_PUBLIC_KEY, none.code);
        assertNull(none.files);
    }

    @Test
    public void tooDeepManifestIsRefusedBeforeParsing() throws Exception {
        EdDSAPrivateKey k = key(1);
        byte[] deep = ("{\"key_id\":\"e7\",\"x\":" + "[".repeat(40) + "]".repeat(40) + "}")
                .getBytes(StandardCharsets.UTF_8);
        // The parser would read it (and find no company); the guard must stop it before that.
        boolean[] parsed = {false};
        assertEquals(UsbManifestV2.Code.BAD_MANIFEST, UsbManifestV2.evaluate(deep, sign(k, deep), pub(k), "e7", "42",
                json -> { parsed[0] = true; return new JSONObject(json); }).code);
        assertFalse(parsed[0]);
    }
}
