package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;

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
    public void signedManifestIsAdmittedWithItsFiles() throws Exception {
        EdDSAPrivateKey k = key(1);
        UsbManifestV2.Outcome o = UsbManifestV2.evaluate(MANIFEST, sign(k, MANIFEST), pub(k), "e7", "42");
        assertEquals(UsbManifestV2.Code.OK, o.code);
        assertEquals(SHA, o.files.get("rds-content/a.jpg").sha256);
        assertEquals(3L, o.files.get("rds-content/a.jpg").size);
    }

    @Test
    public void everyRefusalHasItsCode() throws Exception {
        EdDSAPrivateKey k = key(1);
        byte[] sig = sign(k, MANIFEST);
        byte[] changed = MANIFEST.clone();
        changed[changed.length - 5] ^= 1; // one bit of the last hash digit
        assertEquals(UsbManifestV2.Code.BAD_SIG,
                UsbManifestV2.evaluate(changed, sig, pub(k), "e7", "42").code);
        // Signed by another key: BAD_SIG under the same id, KEY_MISMATCH when the ids differ.
        assertEquals(UsbManifestV2.Code.BAD_SIG,
                UsbManifestV2.evaluate(MANIFEST, sig, pub(key(2)), "e7", "42").code);
        assertEquals(UsbManifestV2.Code.KEY_MISMATCH,
                UsbManifestV2.evaluate(MANIFEST, sig, pub(key(2)), "e8", "42").code);
        assertEquals(UsbManifestV2.Code.FOREIGN_EMPRESA,
                UsbManifestV2.evaluate(MANIFEST, sig, pub(k), "e7", "43").code);
        assertEquals(UsbManifestV2.Code.FOREIGN_EMPRESA,
                UsbManifestV2.evaluate(MANIFEST, sig, pub(k), "e7", "").code);
        UsbManifestV2.Outcome none = UsbManifestV2.evaluate(MANIFEST, sig, "", "", "42");
        assertEquals(UsbManifestV2.Code.NO_PUBLIC_KEY, none.code);
        assertNull(none.files);
        assertEquals(UsbManifestV2.Code.BAD_SIG,
                UsbManifestV2.evaluate(MANIFEST, null, pub(k), "e7", "42").code);
    }

    @Test
    public void tooDeepManifestIsRefusedBeforeParsing() throws Exception {
        EdDSAPrivateKey k = key(1);
        byte[] deep = ("{\"key_id\":\"e7\",\"x\":" + "[".repeat(40) + "]".repeat(40) + "}")
                .getBytes(StandardCharsets.UTF_8);
        assertEquals(UsbManifestV2.Code.BAD_MANIFEST, UsbManifestV2.evaluate(deep, sign(k, deep), pub(k), "e7", "42",
                json -> { throw new AssertionError("parsed"); }).code);
    }
}
