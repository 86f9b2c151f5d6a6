/*
 * Exercises USB content security from start to finish: which server-sent signing keys are accepted
 * and how a legacy HMAC key expires, when a stick is admitted in secure and legacy modes, what a
 * USB-to-local copy keeps, and key provisioning through the settings screen. A fixed Ed25519 key
 * pair signs the v2 manifest that v2Stick builds, and its public half in hex (PUB) is what
 * applyServerKeys receives; HMAC_KEY signs the v1 manifest. The tests share the default
 * SharedPreferences with the app, and a loopback TestServer receives rejection events and pairing
 * calls.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

/** Server keys, admission of a stick, USB to local copy, provisioning. */
@RunWith(RobolectricTestRunner.class)
public class UsbJobTest {

    /**
     * Each test's stick and local folder are created under a fresh folder that is deleted
     * afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final EdDSAParameterSpec SPEC = EdDSANamedCurveTable.getByName(EdDSANamedCurveTable.ED_25519);
    /**
     * The key is built from a fixed 32-byte seed, so PUB and every Ed25519 signature come out the
     * same in each run.
     */
    private static final EdDSAPrivateKey KEY = new EdDSAPrivateKey(new EdDSAPrivateKeySpec(new byte[32], SPEC));
    /**
     * PUB holds the 32-byte public key as 64 hex characters.
     */
    private static final String PUB = UsbFileVerifier.toHex(KEY.getAbyte());
    /**
     * Thirty-two repetitions of two hex characters give a 64-character hex key, the length
     * provisioning accepts.
     */
    private static final String HMAC_KEY = "0f".repeat(32);

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Hex SHA-256 of the bytes, in the form the manifest's sha256 fields hold.
     */
    private static String sha(byte[] b) throws Exception {
        return UsbFileVerifier.toHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    /** A stick signed for company 42 listing good.png and bad.png; bad.png altered after signing; extra.png unlisted. */
    private File v2Stick() throws Exception {
        File root = tmp.newFolder("STICK");
        new File(root, "rds-content").mkdirs();
        // bad holds the bytes the manifest lists for bad.png, but the file gets different bytes of
        // the same length (10), so only the hash check can catch it.
        byte[] good = "good-bytes".getBytes(StandardCharsets.UTF_8), bad = "bad-bytes!".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(root, "good.png").toPath(), good);
        Files.write(new File(root, "bad.png").toPath(), "bad-bytes?".getBytes(StandardCharsets.UTF_8));
        // extra.png has the same bytes as good.png but no manifest entry.
        Files.write(new File(root, "extra.png").toPath(), good);
        // A v2 manifest for company 42 under key id e7 that lists the size and SHA-256 of good.png
        // and of the original bad bytes.
        byte[] man = ("{\"v\":2,\"key_id\":\"e7\",\"empresa_id\":\"42\",\"files\":{"
                + "\"good.png\":{\"size\":" + good.length + ",\"sha256\":\"" + sha(good) + "\"},"
                + "\"bad.png\":{\"size\":" + bad.length + ",\"sha256\":\"" + sha(bad) + "\"}}}").getBytes(StandardCharsets.UTF_8);
        EdDSAEngine e = new EdDSAEngine(MessageDigest.getInstance(SPEC.getHashAlgorithm()));
        // The signature covers the exact manifest bytes written below and is stored as hex with a
        // trailing newline.
        e.initSign(KEY);
        Files.write(new File(root, "rds-content/manifest.v2.json").toPath(), man);
        Files.write(new File(root, "rds-content/manifest.v2.sig").toPath(),
                (UsbFileVerifier.toHex(e.signOneShot(man)) + "\n").getBytes(StandardCharsets.US_ASCII));
        return root;
    }

    @Test
    public void serverKeysAreTakenOnlyInTheirValidFormAndTheLegacyWindowCloses() {
        // The wrong algorithm name.
        UsbSecurity.applyServerKeys(app, "rsa", PUB, "e7", false, -1);
        // The right algorithm, but the key is one byte short.
        UsbSecurity.applyServerKeys(app, "ed25519", PUB.substring(2), "e7", false, -1);
        // A valid key under key id k7 instead of e7.
        UsbSecurity.applyServerKeys(app, "ed25519", PUB, "k7", false, -1);
        // None of the three attempts leaves a stored public key.
        assertFalse(UsbSecurity.hasPublicKey(app));
        UsbSecurity.applyServerKeys(app, "ed25519", PUB.toUpperCase(), "e7", false, -1);
        // The upper-case form is accepted and stored as toHex writes it.
        assertEquals(PUB, p.getString(UsbSecurity.PREF_PUBLIC_KEY, ""));
        assertEquals("e7", UsbSecurity.keyId(app));

        // A legacy HMAC key lives until the server's deadline; once it has passed the key is retired
        // and secure mode stays on.
        assertTrue(UsbSecurity.provision(app, HMAC_KEY, "42"));
        // With the legacy flag set and a deadline a minute ahead, the provisioned HMAC key
        // survives.
        UsbSecurity.applyServerKeys(app, "", "", "", true, System.currentTimeMillis() + 60_000);
        assertTrue(UsbSecurity.hasKey(app));
        // A deadline one millisecond in the past retires the HMAC key.
        UsbSecurity.applyServerKeys(app, "", "", "", true, System.currentTimeMillis() - 1);
        assertFalse(UsbSecurity.hasKey(app));
        assertTrue(UsbSecurity.secureModeEnabled(app));
    }

    @Test
    public void aStickPlaysInSecureModeOnlyWithAValidManifestForThisCompany() throws Exception {
        File stick = v2Stick();
        // Secure mode off: every stick plays, with no file list.
        assertSame(UsbSecurity.Admission.LEGACY, UsbSecurity.admitMount(app, stick));

        // From here USB content is on for company 42 and the Ed25519 key with id e7 is installed.
        p.edit().putBoolean("usb_content_enabled", true).putString("empresa", "42").commit();
        UsbSecurity.applyServerKeys(app, "ed25519", PUB, "e7", false, -1);
        UsbSecurity.Admission ok = UsbSecurity.admitMount(app, stick);
        // The stick is admitted, and its file list marks good.png as listed and extra.png as
        // unlisted.
        assertTrue(ok.allowed);
        assertEquals(UsbManifestFiles.Status.LISTED, ok.files.status("good.png"));
        assertEquals(UsbManifestFiles.Status.UNLISTED, ok.files.status("extra.png"));

        p.edit().putString("empresa", "43").commit();
        // A device of company 43 refuses a stick signed for company 42.
        assertEquals(UsbSecurity.Result.FOREIGN_EMPRESA, UsbSecurity.admitMount(app, stick).result);
        p.edit().putString("empresa", "42").commit();
        // Replaces the signature with a well-formed 64-byte hex value that does not match the
        // manifest.
        Files.write(new File(stick, "rds-content/manifest.v2.sig").toPath(), "00".repeat(64).getBytes(StandardCharsets.US_ASCII));
        // Each refusal reason goes to the server once per mount, as a signed usb_rejected event.
        try (TestServer server = new TestServer()) {
            // Points the app at the test server so that rejection events reach it.
            p.edit().putString("url", server.url()).putString("usuari", "demo").putString("num_serie", "TAB1").commit();
            assertEquals(UsbSecurity.Result.BAD_SIG, UsbSecurity.admitMount(app, stick).result);
            // A second admission of the same mount gives the same result.
            assertEquals(UsbSecurity.Result.BAD_SIG, UsbSecurity.admitMount(app, stick).result);
            assertTrue(TestServer.await(() -> !server.callsWith("accio=usb_rejected").isEmpty()));
            // Waits so that a second event, had one been sent, would have arrived before the
            // count.
            Thread.sleep(500);
            assertEquals(1, server.callsWith("accio=usb_rejected").size());
            // The server's first recorded call carries the reason as a bad_sig query parameter.
            assertTrue(server.calls.get(0).line.contains("reason=bad_sig"));
        }
    }

    @Test
    public void aV1StickPlaysOnlyInsideTheLegacyWindow() throws Exception {
        // Provisions the HMAC key for company 42 that checks v1 manifests.
        assertTrue(UsbSecurity.provision(app, HMAC_KEY, "42"));
        File stick = tmp.newFolder("V1");
        new File(stick, "rds-content").mkdirs();
        JSONObject man = new JSONObject().put("empresa_id", "42").put("key_id", "manual")
                .put("items", new JSONArray());
        // The HMAC is taken over the canonical form of the manifest before the sig field is added.
        man.put("sig", HmacHelper.hmacSha256Hex(UsbSecurity.canonicalize(man), HMAC_KEY));
        Files.write(new File(stick, "rds-content/manifest.json").toPath(), man.toString().getBytes(StandardCharsets.UTF_8));
        // The v1 stick is admitted while the legacy deadline lies ahead.
        assertTrue(UsbSecurity.admitMount(app, stick).allowed);
        // Moving the deadline into the past turns the same stick into LEGACY_EXPIRED.
        p.edit().putLong(UsbSecurity.PREF_LEGACY_UNTIL, System.currentTimeMillis() - 1).commit();
        assertEquals(UsbSecurity.Result.LEGACY_EXPIRED, UsbSecurity.admitMount(app, stick).result);
    }

    /** The device's mount table, as LocalMediaScanner reads it from /proc/mounts: here, the test's stick. */
    @Implements(LocalMediaScanner.class)
    public static final class MountTable {
        /**
         * Static so the test can set it before the scanner runs; when it is null no mounts are
         * found.
         */
        static String stick;

        @Implementation
        protected static List<String> discoverRemovableMounts() {
            return stick == null ? Collections.emptyList() : Collections.singletonList(stick);
        }
    }

    @Test
    @Config(shadows = MountTable.class)
    public void onlyListedFilesWithTheirHashAreCopiedToTheLocalFolderAndStaleOnesGo() throws Exception {
        File stick = v2Stick();
        // Makes the stick the only mount the scanner finds.
        MountTable.stick = stick.getAbsolutePath();
        File local = tmp.newFolder("local");
        // A local file that is not on the stick, to check that the sync removes stale files.
        Files.write(new File(local, "old.png").toPath(), new byte[] {1});
        UsbSecurity.applyServerKeys(app, "ed25519", PUB, "e7", false, -1);
        try (TestServer server = new TestServer()) {
            // Paired device for company 42, with USB-to-local sync on, offline kiosk mode and the
            // temporary folder as its media folder.
            server.pair(app).putString("empresa", "42").putBoolean(UsbToLocalSync.PREF, true)
                    .putString("kiosk_mode", "offline").putString("folder_settings", local.getAbsolutePath()).commit();
            UsbToLocalSync.syncIfEnabled(app);
            // The sync runs off the test thread; the completion toast formatted with 1 and 1 marks
            // its end.
            assertTrue(TestServer.await(() -> app.getString(R.string.usb_sync_complete_fmt, 1, 1)
                    .equals(ShadowToast.getTextOfLatestToast())));
        }
        // good.png is copied, bad.png fails its hash, extra.png is unlisted, and old.png is
        // removed.
        assertTrue(new File(local, "good.png").isFile());
        assertFalse(new File(local, "bad.png").exists());
        assertFalse(new File(local, "extra.png").exists());
        assertFalse(new File(local, "old.png").exists());
    }

    @Test
    public void provisioningTakesA64HexKeyAndRemovalTurnsSecureModeOff() {
        // Through the admin screen, as the operator provisions the key.
        p.edit().putString("usuari", "demo").putString("num_serie", "TAB1").putString("url", "http://127.0.0.1:9/")
                .putString("inicio_settings", "2").commit();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The status line shows the current key state after each action.
        TextView status = a.findViewById(R.id.tvUsbKeyStatus);
        ((TextView) a.findViewById(R.id.etUsbKey)).setText("abc");
        ((TextView) a.findViewById(R.id.etUsbEmpresa)).setText("42");
        // "abc" is not 64 hex characters, so it is refused, secure mode stays off and the status
        // reads absent.
        a.findViewById(R.id.btnUsbProvision).performClick();
        assertFalse(UsbSecurity.secureModeEnabled(app));
        assertEquals(a.getString(R.string.usb_key_absent), status.getText().toString());
        ((TextView) a.findViewById(R.id.etUsbKey)).setText(" " + HMAC_KEY.toUpperCase() + " ");
        // The key is accepted with surrounding spaces and in upper case.
        a.findViewById(R.id.btnUsbProvision).performClick();
        assertTrue(UsbSecurity.secureModeEnabled(app));
        // Provisioning stores the company id, and the status names key id "manual" and company 42.
        assertEquals("42", p.getString("empresa", ""));
        assertEquals(a.getString(R.string.usb_key_present, "manual", "42"), status.getText().toString());
        // Removal asks first.
        a.findViewById(R.id.btnUsbRemoveKey).performClick();
        // The first click only opens the confirmation, so the key is still present.
        assertTrue(UsbSecurity.hasKey(app));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's work run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UsbSecurity.hasKey(app));
        // Removing the key also turns secure mode off.
        assertFalse(UsbSecurity.secureModeEnabled(app));
    }
}
