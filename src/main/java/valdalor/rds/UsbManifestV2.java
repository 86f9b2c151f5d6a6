package valdalor.rds;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.Utils;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a v2 stick manifest: {@code rds-content/manifest.v2.json}, signed with Ed25519 by the
 * server's stick-signing key, the signature as hex in {@code manifest.v2.sig}.
 *
 * <p>The manifest reads {@code {"v":2,"key_id":"e7","empresa_id":"42",
 * "files":{"<path>":{"size":n,"sha256":"<hex>"}}}}; the signature covers its exact bytes, so
 * nothing is parsed before it verifies.
 */
final class UsbManifestV2 {

    public enum Code { OK, NO_PUBLIC_KEY, KEY_MISMATCH, BAD_SIG, FOREIGN_EMPRESA, BAD_MANIFEST }

    /** The verdict; {@code files} is non-null only for OK. */
    public static final class Outcome {
        final Code code;
        final UsbManifestFiles files;
        Outcome(Code code, UsbManifestFiles files) {
            this.code = code; this.files = files;
        }
    }

    /** Turns the verified manifest text into JSON. */
    public interface JsonParser {
        JSONObject parse(String json) throws JSONException;
    }

    private UsbManifestV2() {}

    public static Outcome evaluate(byte[] manifest, byte[] sig, String publicKeyHex,
                                   String publicKeyId, String myEmpresa) {
        return evaluate(manifest, sig, publicKeyHex, publicKeyId, myEmpresa, JSONObject::new);
    }

    static Outcome evaluate(byte[] manifest, byte[] sig, String publicKeyHex, String publicKeyId,
                            String myEmpresa, JsonParser parser) {
        if (publicKeyHex == null || !UsbManifestFiles.isHex(publicKeyHex, 64)) return fail(Code.NO_PUBLIC_KEY);
        if (manifest == null || manifest.length == 0
                || !UsbJsonGuard.depthWithin(manifest, UsbJsonGuard.MAX_DEPTH)) {
            return fail(Code.BAD_MANIFEST);
        }
        // The key id is read from the raw bytes: a stick made with another key generation is told
        // apart from a forged one without parsing anything.
        String stickKeyId = UsbJsonGuard.scanKeyId(manifest);
        if (stickKeyId != null && publicKeyId != null && !publicKeyId.isEmpty()
                && !stickKeyId.equals(publicKeyId)) {
            return fail(Code.KEY_MISMATCH);
        }
        String sigHex = sig == null ? "" : new String(sig, StandardCharsets.US_ASCII).trim();
        if (!UsbManifestFiles.isHex(sigHex, 128) || !verify(manifest, sigHex, publicKeyHex)) {
            return fail(Code.BAD_SIG);
        }
        try {
            JSONObject man = parser.parse(new String(manifest, StandardCharsets.UTF_8));
            // 42 and "42" both read "42"; a device without a company accepts no stick.
            String empresa = String.valueOf(man.opt("empresa_id"));
            if (myEmpresa == null || myEmpresa.isEmpty() || !empresa.equals(myEmpresa)) {
                return fail(Code.FOREIGN_EMPRESA);
            }
            JSONObject files = man.optJSONObject("files");
            return new Outcome(Code.OK, files == null ? UsbManifestFiles.empty()
                    : UsbManifestFiles.fromV2Files(files));
        } catch (Throwable t) {
            return fail(Code.BAD_MANIFEST);
        }
    }

    private static Outcome fail(Code code) {
        return new Outcome(code, null);
    }

    private static boolean verify(byte[] data, String sigHex, String publicKeyHex) {
        try {
            EdDSAParameterSpec spec = EdDSANamedCurveTable.getByName(EdDSANamedCurveTable.ED_25519);
            EdDSAPublicKey key = new EdDSAPublicKey(
                    new EdDSAPublicKeySpec(Utils.hexToBytes(publicKeyHex), spec));
            EdDSAEngine engine = new EdDSAEngine(MessageDigest.getInstance(spec.getHashAlgorithm()));
            engine.initVerify(key);
            return engine.verifyOneShot(data, Utils.hexToBytes(sigHex));
        } catch (Throwable t) {
            // A key that is not a curve point, or a malformed signature, verifies nothing.
            return false;
        }
    }
}
