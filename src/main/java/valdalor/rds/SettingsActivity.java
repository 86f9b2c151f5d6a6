/*
 * A settings screen that loads stored preferences into form controls, lets the operator edit them
 * and choose a playlist, web or offline kiosk mode, and writes everything back in one editor on
 * Save. onCreate binds views, reads the title/value string arrays, sets dropdown adapters, fills
 * the form from preferences, wires listeners, and arms a timer that opens the player after
 * inicio_settings minutes unless Save, Cancel, back, exit or destroy cancels it. Choices with no
 * backing view (kiosk mode, offline source path, restart days and time) live in fields until
 * savePrefs copies them. Full kiosk changes run on worker threads and report back through
 * postIfAlive, with a preference flag keeping a pending reboot offer across activity restarts.
 */
package valdalor.rds;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.core.content.ContextCompat;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SETTINGS";

    /**
     * Request codes passed to startActivityForResult when opening MainActivity and when the
     * auto-redirect opens the player.
     */
    private static final int RESULT_SETTINGS = 1;
    private static final int RESULT_PLAYER = 2;

    /**
     * Set to true after a successful full kiosk change and removed just before the reboot dialog
     * appears, so each change offers a reboot once.
     */
    private static final String PREF_REBOOT_PROMPT = "kiosk_reboot_prompt_pending";

    /**
     * Created on the thread that builds the activity, so postDelayed runs the redirect on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Assigned in startAutoRedirectTimer; the same instance is passed to every removeCallbacks so
     * the one queued redirect can be cancelled.
     */
    private Runnable redirectTask;
    /**
     * Read by onKeyDown to store the current music stream volume.
     */
    private AudioManager audioManager;

    // ── Views ────────────────────────────────────────────────────────────────
    private TextInputEditText etUser, etDeviceId, etUrl, etFolder, etInicio, etInicioSettings;
    private AutoCompleteTextView actvSyncPlaylist, actvBatec, actvImageTime;
    private SwitchMaterial swAdjust, swPasscodeVolume, swImageFitScreen, swAutostartOnBoot, swKioskLockdown, swRestart;
    private SwitchMaterial swUsbSyncLocal;
    private Spinner spOrientation;
    private MaterialButton btnKioskPlaylist, btnKioskWeb, btnKioskOffline, btnKioskFullLockdown;
    private MaterialButton btnSave, btnCancel, btnClean, btnLogs, btnConfigureWifi, btnWifi, btnExitApp;
    private TextView tvDaysValue, tvTimeValue, tvRestartManagedByServer, tvKioskOfflineHint,
            tvKioskManagedByServer, tvKioskLicenseExpired;
    /**
     * Button returned by MediaAccessPrompt.addHint; repainted through refreshHint on mode changes,
     * onResume and permission results.
     */
    private MaterialButton btnMediaHint;
    /**
     * Holder from ServiceStatusSettings.add, refreshed on resume and after every permission
     * result.
     */
    private ServiceStatusSettings.Views serviceStatus;
    private TextInputLayout tilOfflineSource;
    private AutoCompleteTextView actvOfflineSource;
    // Row holding the "Import USB to local" switch; only shown in offline mode.
    private View rowUsbSyncLocal;
    private TextInputEditText etKioskHomeUrl, etKioskWhitelist;
    private SwitchMaterial swKioskAllowSubresources;
    /**
     * Holds the home URL, whitelist and subresources fields; visible only in web mode and dimmed
     * to half alpha when kiosk controls are locked.
     */
    private View kioskWebFields;
    // When the server manages the kiosk config, the local kiosk controls are locked.
    private boolean kioskManagedByServer = false;

    // ── Array values (from resources) ──────────────────────────────────────────
    private String[] syncPlaylistTitles, syncPlaylistValues;
    private String[] batecTitles, batecValues;
    private String[] imageTimeTitles, imageTimeValues;
    private String[] dayTitles, dayValues;

    // ── State ───────────────────────────────────────────────────────────────────────
    private String selectedKioskMode = "playlist"; // "playlist" | "web" | "offline"
    // Path of the selected offline media source; empty until one is picked.
    private String selectedOfflineSourcePath = "";
    /**
     * Holds entries of dayValues, not titles; showDaysDialog replaces the whole set on confirm,
     * and it is written to "dies" only by savePrefs.
     */
    private Set<String> selectedDays = new HashSet<>();
    /**
     * 24-hour "HH:mm" text; the initial value is replaced by loadPrefs and by the time picker.
     */
    private String selectedTime = "01:00";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OrientationHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Order matters: every later step dereferences the bound views, loadPrefs compares stored
        // codes against the arrays and uses dayValues for the default days, and the timer reads
        // inicio_settings as stored, not as shown in the form.
        bindViews();
        loadArrayResources();
        setupDropdowns();
        loadPrefs();
        setupListeners();
        VolumeControl.bind(this);
        startAutoRedirectTimer();
        renderDeviceInfo();
        // Shows the reboot dialog if an earlier full kiosk change armed it, including one that
        // finished after its activity was gone.
        maybeShowPendingRebootPrompt();
    }

    // ── Bindings ─────────────────────────────────────────────────────────────

    private void bindViews() {
        etUser = findViewById(R.id.etUser);
        etDeviceId = findViewById(R.id.etDeviceId);
        etUrl = findViewById(R.id.etUrl);
        // Pairing wizard entry point. Shown only while user/deviceId are not both filled.
        final MaterialButton btnPairQr = findViewById(R.id.btnPairQr);
        if (btnPairQr != null) {
            btnPairQr.setOnClickListener(this::openPairingScreen);
        }
        // Shared by both fields; loadPrefs calls setText on each, which fires this watcher, so the
        // button starts hidden whenever both stored values are non-blank, e.g. usuari "ana" with
        // num_serie "" keeps it visible.
        final TextWatcher pairVisibility = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int after) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (btnPairQr == null) return;
                boolean paired = !etUser.getText().toString().trim().isEmpty()
                        && !etDeviceId.getText().toString().trim().isEmpty();
                btnPairQr.setVisibility(paired ? View.GONE : View.VISIBLE);
            }
        };
        etUser.addTextChangedListener(pairVisibility);
        etDeviceId.addTextChangedListener(pairVisibility);
        actvSyncPlaylist = findViewById(R.id.actvSyncPlaylist);
        actvBatec = findViewById(R.id.actvBatec);
        actvImageTime = findViewById(R.id.actvImageTime);
        etFolder = findViewById(R.id.etFolder);
        etInicio = findViewById(R.id.etInicio);
        etInicioSettings = findViewById(R.id.etInicioSettings);
        swAdjust = findViewById(R.id.swAdjust);
        swPasscodeVolume = findViewById(R.id.swPasscodeVolume);
        swImageFitScreen = findViewById(R.id.swImageFitScreen);
        swAutostartOnBoot = findViewById(R.id.swAutostartOnBoot);
        spOrientation = findViewById(R.id.spOrientation);
        swKioskLockdown = findViewById(R.id.swKioskLockdown);
        btnKioskFullLockdown = findViewById(R.id.btnKioskFullLockdown);
        swRestart = findViewById(R.id.swRestart);
        tvDaysValue = findViewById(R.id.tvDaysValue);
        tvTimeValue = findViewById(R.id.tvTimeValue);
        tvRestartManagedByServer = findViewById(R.id.tvRestartManagedByServer);
        btnDays = findViewById(R.id.btnDays);
        btnTime = findViewById(R.id.btnTime);
        btnKioskPlaylist = findViewById(R.id.btnKioskPlaylist);
        btnKioskWeb = findViewById(R.id.btnKioskWeb);
        btnKioskOffline = findViewById(R.id.btnKioskOffline);
        tvKioskOfflineHint = findViewById(R.id.tvKioskOfflineHint);
        tvKioskLicenseExpired = findViewById(R.id.tvKioskLicenseExpired);
        tilOfflineSource = findViewById(R.id.tilOfflineSource);
        actvOfflineSource = findViewById(R.id.actvOfflineSource);
        rowUsbSyncLocal = findViewById(R.id.rowUsbSyncLocal);
        swUsbSyncLocal = findViewById(R.id.swUsbSyncLocal);
        kioskWebFields = findViewById(R.id.kioskWebFields);
        etKioskHomeUrl = findViewById(R.id.etKioskHomeUrl);
        etKioskWhitelist = findViewById(R.id.etKioskWhitelist);
        swKioskAllowSubresources = findViewById(R.id.swKioskAllowSubresources);
        tvKioskManagedByServer = findViewById(R.id.tvKioskManagedByServer);
        btnSave = findViewById(R.id.btnSave);
        btnCancel = findViewById(R.id.btnCancel);
        btnClean = findViewById(R.id.btnClean);
        btnLogs = findViewById(R.id.btnLogs);
        btnConfigureWifi = findViewById(R.id.btnConfigureWifi);
        btnWifi = findViewById(R.id.btnWifi);
        btnExitApp = findViewById(R.id.btnExitApp);

        // These helpers attach their entries next to btnLogs and etUrl; the hint button returned
        // here is kept so refreshHint can update it later.
        ScreenshotConsent.addSettingsEntry(this, btnLogs);
        btnMediaHint = MediaAccessPrompt.addHint(this, tvKioskOfflineHint);
        Distribution.addSettingsEntry(this, btnLogs);
        serviceStatus = ServiceStatusSettings.add(this, etUrl);

        // Wires its own views and returns early if the layout lacks the status text or the
        // provision/remove buttons.
        setupUsbSecurity();

        showWebViewWarningIfOutdated();
    }
    // ── UI ───────────────────────────────────────────────────────────────────

    private MaterialButton btnDays, btnTime;

    /**
     * Active buttons get the brandColor fill and activeTextColor text. Inactive ones get the
     * inactiveFill fill and brandColor text. Callers pass {@link Color#TRANSPARENT} for
     * inactiveFill.
     */
    private void paintKioskButton(MaterialButton btn, boolean active,
            int brandColor, int activeTextColor, int inactiveFill) {
        btn.setBackgroundTintList(ColorStateList.valueOf(
                active ? brandColor : inactiveFill));
        btn.setTextColor(active ? activeTextColor : brandColor);
    }

    /** Shows the app version and, once known, whether the device is rooted. */
    private void renderDeviceInfo() {
        // Layouts without this view skip the device info entirely.
        final TextView tv = findViewById(R.id.tvDeviceInfo);
        if (tv == null) return;
        // The version-only text stays until the root check finishes and setRootStatusText replaces
        // it with the full version-plus-root line.
        tv.setText(getString(R.string.device_info_versionFmt,
                BuildConfig.VERSION_NAME));
        // Root detection may block, so it runs off the main thread and the
        // result is posted back to the UI.
        new Thread(() -> checkRootAndRender(tv),
                "DeviceInfoRoot").start();
    }

    /**
     * Runs on the "DeviceInfoRoot" worker; the result is handed to runOnUiThread because the
     * TextView may only be changed on the UI thread.
     */
    private void checkRootAndRender(final TextView tv) {
        final boolean rooted = RootHelper.isRooted();
        runOnUiThread(() -> setRootStatusText(tv, rooted));
    }

    // Static forwarders to private members, used by the listener and task classes.
    static void updateTextView(SettingsActivity a, TextView tv) { a.checkRootAndRender(tv); }
    static void showStatusResult(SettingsActivity a, TextView tv, boolean rooted) { a.setRootStatusText(tv, rooted); }
    /**
     * Runs the action on the calling thread unless the activity is finishing or destroyed; unlike
     * postIfAlive it does not switch threads.
     */
    static void runWithActivity(SettingsActivity a, Runnable action) { if (a.isFinishing() || a.isDestroyed()) return; action.run(); }
    static void refreshAfterFullKioskChange(SettingsActivity a, boolean rootOk) { a.refreshAfterFullKioskChange(rootOk); }
    static void confirmRemoveUsbKey(SettingsActivity a, TextView tvStatus, View anchor) { a.confirmRemoveUsbKey(tvStatus, anchor); }
    static void clearUsbKey(SettingsActivity a, TextView tvStatus, DialogInterface d, int w) { a.clearUsbKey(tvStatus, tvStatus); }
    static void savePasscode(SettingsActivity a, EditText et, String prefKey, DialogInterface d, int w) { a.savePasscode(et, prefKey, d, w); }
    static void saveWifiConfig(SettingsActivity a, TextInputEditText etSsid, TextInputEditText etPassword, DialogInterface d, int w) { a.saveWifiConfig(etSsid, etPassword, d, w); }
    /**
     * Both start the full kiosk change on a named worker thread and ignore the dialog and button
     * arguments, like the dialog lambdas in onFullKioskButtonTapped.
     */
    static void disableFullKioskInBackground(SettingsActivity a, DialogInterface d, int w) { new Thread(a::disableFullKiosk, "FullKioskOff").start(); }
    static void enableFullKioskInBackground(SettingsActivity a, DialogInterface d, int w) { new Thread(a::enableFullKiosk, "FullKioskOn").start(); }
    static void onDaysConfirmed(SettingsActivity a, DialogInterface d, int w) { a.onDaysConfirmed(d, w); }
    static void deleteLocalPlaylistFiles(SettingsActivity a, DialogInterface d, int w) { a.deleteLocalPlaylistFiles(d, w); }
    static void startPlayerWithAutoStart(SettingsActivity a) { a.startPlayerWithAutoStart(); }
    static void disableFullKiosk(SettingsActivity a) { a.disableFullKiosk(); }
    static void enableFullKiosk(SettingsActivity a) { a.enableFullKiosk(); }
    static void doExitApp(SettingsActivity a) { a.doExitApp(); }
    /**
     * Applies the lockdown on the calling thread, whereas savePrefs does the same on a worker
     * thread.
     */
    static void applyKioskLockdown(SettingsActivity a) { KioskLockdown.applyFromPrefs(a); }
    static void redirectToPlayer(SettingsActivity a) { a.redirectToPlayer(); }
    static void openPairingScreen(SettingsActivity a, View v) { a.openPairingScreen(v); }
    static void selectPlaylistKiosk(SettingsActivity a, View v) { a.selectPlaylistKiosk(); }
    static void selectWebKiosk(SettingsActivity a, View v) { a.selectWebKiosk(); }
    static void selectOfflineKiosk(SettingsActivity a, View v) { a.selectOfflineKiosk(); }
    static void showAdminPasscodeDialog(SettingsActivity a, View v) { a.showAdminPasscodeDialog(); }
    static void showUserPasscodeDialog(SettingsActivity a, View v) { a.showUserPasscodeDialog(); }
    static void refreshOfflineSourceDropdown(SettingsActivity a, View v) { a.refreshOfflineSourceDropdown(); }
    static void onFullKioskButtonTapped(SettingsActivity a, View v) { a.onFullKioskButtonTapped(); }
    static void showDaysDialog(SettingsActivity a, View v) { a.showDaysDialog(); }
    static void showTimeDialog(SettingsActivity a, View v) { a.showTimeDialog(); }
    static void showCleanFolderDialog(SettingsActivity a, View v) { a.showCleanFolderDialog(); }
    static void startLogsActivity(SettingsActivity a, View v) { a.startLogsActivity(); }
    static void showWifiConfigDialog(SettingsActivity a, View v) { a.showWifiConfigDialog(); }
    static void openWifiSettings(SettingsActivity a, View v) { a.openWifiSettings(); }
    static void saveAndOfferMediaAccess(SettingsActivity a, View v) { a.saveAndOfferMediaAccess(); }
    static void openMainActivity(SettingsActivity a, View v) { a.openMainActivity(); }
    static void confirmExitApp(SettingsActivity a, View v) { a.confirmExitApp(); }

    /**
     * Fills the full format with the version and the localized yes/no text for the root result.
     */
    private void setRootStatusText(final TextView tv, final boolean rooted) {
        tv.setText(getString(R.string.device_info_fullFmt,
                BuildConfig.VERSION_NAME,
                rooted ? getString(R.string.device_info_root_yes)
                        : getString(R.string.device_info_root_no)));
    }

    // ── Button interactions ───────────────────────────────────────────────

    private void setupListeners() {
        // Kiosk mode selector
        btnKioskPlaylist.setOnClickListener(v -> selectPlaylistKiosk());
        btnKioskWeb.setOnClickListener(v -> selectWebKiosk());
        btnKioskOffline.setOnClickListener(v -> selectOfflineKiosk());

        // Change admin password
        findViewById(R.id.btnChangeAdminPwd).setOnClickListener(v -> showAdminPasscodeDialog());
        // Change user password
        findViewById(R.id.btnChangeUserPwd).setOnClickListener(v -> showUserPasscodeDialog());

        // Rescan the offline sources when the dropdown is tapped.
        actvOfflineSource.setOnClickListener(v -> refreshOfflineSourceDropdown());

        // Full Android kiosk.
        btnKioskFullLockdown.setOnClickListener(v -> onFullKioskButtonTapped());

        // Day picker (button)
        btnDays.setOnClickListener(v -> showDaysDialog());

        // Time picker (button)
        btnTime.setOnClickListener(v -> showTimeDialog());

        // Clean playlist folder
        btnClean.setOnClickListener(v -> showCleanFolderDialog());
        btnLogs.setOnClickListener(v -> startLogsActivity());
        btnConfigureWifi.setOnClickListener(v -> showWifiConfigDialog());
        btnWifi.setOnClickListener(v -> openWifiSettings());

        // Save → player
        btnSave.setOnClickListener(v -> saveAndOfferMediaAccess());

        // Cancel → back
        btnCancel.setOnClickListener(v -> openMainActivity());

        // Exit application.
        btnExitApp.setOnClickListener(v -> confirmExitApp());
    }

    /**
     * Removes the pending redirect first, so the player cannot open over MainActivity once the
     * timer fires.
     */
    private void openMainActivity() {
        handler.removeCallbacks(redirectTask);
        startActivityForResult(new Intent(this, MainActivity.class), RESULT_SETTINGS);
    }

    /**
     * Saves first so the service and player read the new values, stops the redirect, then gives
     * MediaAccessPrompt the step that starts the player as its continuation.
     */
    private void saveAndOfferMediaAccess() {
        savePrefs();
        handler.removeCallbacks(redirectTask);
        MediaAccessPrompt.offerOnSave(this, this::startPlayerWithAutoStart);
    }

    /**
     * ContextCompat uses startForegroundService on API 26 and later and startService on older
     * versions; the player or kiosk browser opens right after.
     */
    private void startPlayerWithAutoStart() {
        ContextCompat.startForegroundService(this, new Intent(this, AutoStartUp.class));
        startActivity(playerIntent());
    }

    /**
     * Example: "web" opens KioskBrowserActivity; "offline" opens PlayerActivity with
     * offline_kiosk=true; "playlist" or any other value opens PlayerActivity with no extra.
     */
    private Intent playerIntent() {
        Class<?> target = "web".equals(selectedKioskMode) ? KioskBrowserActivity.class : PlayerActivity.class;
        Intent intent = new Intent(this, target);
        if ("offline".equals(selectedKioskMode)) {
            intent.putExtra("offline_kiosk", true);
        }
        return intent;
    }

    // ── Kiosk mode ────────────────────────────────────────────────────────

    private void selectPlaylistKiosk() {
        setKioskMode("playlist");
    }

    private void selectWebKiosk() {
        setKioskMode("web");
    }

    private void selectOfflineKiosk() {
        setKioskMode("offline");
    }

    /**
     * Admin and user passcodes differ only in title and preference key: "contrassenya_settings"
     * here, "contraUser_settings" for the user.
     */
    private void showAdminPasscodeDialog() {
        showPasscodeChangeDialog(getString(R.string.pref_title_contrassenya_settings),
                "contrassenya_settings");
    }

    /** USB security provisioning: provision a USB key or remove the stored one. */
    private void setupUsbSecurity() {
        final TextView tvStatus = findViewById(R.id.tvUsbKeyStatus);
        final TextInputEditText etKey = findViewById(R.id.etUsbKey);
        final TextInputEditText etEmpresa = findViewById(R.id.etUsbEmpresa);
        final Button btnProvision = findViewById(R.id.btnUsbProvision);
        final Button btnRemove = findViewById(R.id.btnUsbRemoveKey);
        // The key and company fields are optional; when missing, empty strings reach
        // UsbSecurity.provision.
        if (tvStatus == null || btnProvision == null || btnRemove == null) return;

        refreshUsbStatus(tvStatus);
        // Inputs are trimmed. On success only the key field is cleared (the company text stays)
        // and the status line is refreshed; on failure nothing in the form changes.
        btnProvision.setOnClickListener(v -> {
            final String token = etKey != null && etKey.getText() != null
                    ? etKey.getText().toString().trim() : "";
            final String empresa = etEmpresa != null && etEmpresa.getText() != null
                    ? etEmpresa.getText().toString().trim() : "";
            final boolean ok = UsbSecurity.provision(this, token, empresa);
            if (ok) {
                Toast.makeText(this, getString(R.string.usb_provisioned), Toast.LENGTH_LONG).show();
                if (etKey != null) etKey.setText("");
                refreshUsbStatus(tvStatus);
            } else {
                Toast.makeText(this, getString(R.string.usb_key_invalid), Toast.LENGTH_LONG).show();
            }
        });
        btnRemove.setOnClickListener(v -> confirmRemoveUsbKey(tvStatus, v));
    }

    /**
     * Shows key id and company from the default preferences, with "?" in place of either value
     * when it is empty.
     */
    private void refreshUsbStatus(final TextView tvStatus) {
        if (UsbSecurity.secureModeEnabled(this)) {
            final String keyId = UsbSecurity.keyId(this);
            final String empresa = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("empresa", "");
            tvStatus.setText(getString(R.string.usb_key_present,
                    keyId.isEmpty() ? "?" : keyId,
                    empresa.isEmpty() ? "?" : empresa));
        } else {
            tvStatus.setText(getString(R.string.usb_key_absent));
        }
    }

    /**
     * Cancel has no listener, so it just closes the dialog; only the positive button removes the
     * key.
     */
    private void confirmRemoveUsbKey(final TextView tvStatus, final View anchor) {
        TvFocus.watch(new AlertDialog.Builder(this)
                .setTitle(R.string.usb_remove_confirm_title)
                .setMessage(R.string.usb_remove_confirm_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.usb_remove_key_btn,
                        (d, w) -> clearUsbKey(tvStatus, anchor))
                .show());
    }

    /**
     * Removes the stored key, then reloads the status line so it reflects whatever UsbSecurity
     * reports afterwards.
     */
    private void clearUsbKey(final TextView tvStatus, final View anchor) {
        UsbSecurity.clearKey(this);
        Toast.makeText(this, getString(R.string.usb_key_removed), Toast.LENGTH_LONG).show();
        refreshUsbStatus(tvStatus);
    }

    private void deleteLocalPlaylistFiles(DialogInterface dialog, int which) {
        // Esborra els fitxers de la playlist local (carpeta + playlist.txt)
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The folder comes from the stored preference, so an unsaved change in etFolder is not
        // used here.
        final String folderPath = sp.getString("folder_settings", "");
        final File folder = new File(folderPath);
        // If the stored path is not an existing directory, nothing is deleted and the failure
        // toast appears.
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                // File.delete removes files and empty directories only, so subfolders that still
                // hold content remain.
                for (File f : files) f.delete();
            }
            // playlist.txt lives in the app's internal files directory and is deleted only in this
            // branch, together with setting isCleaned.
            new File(getFilesDir(), "playlist.txt").delete();
            sp.edit().putBoolean("isCleaned", true).apply();
            Toast.makeText(this, getString(R.string.delete_playlist_ok), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.delete_playlist_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The caller has already replaced selectedDays; this only refreshes the label, and nothing is
     * stored until Save.
     */
    private void onDaysConfirmed(DialogInterface dialog, int which) {
        updateDaysLabel();
    }

    // ── Full kiosk ─────────────────────────────────────────────────────────────

    private void onFullKioskButtonTapped() {
        // Checks in order: unsupported device shows a toast; enabling on API 23+ without overlay
        // permission and without root sends the user to the overlay permission screen and stops,
        // so they must tap again after granting; otherwise a confirm dialog offers disable or
        // enable.
        if (!KioskLockdown.isSupported()) {
            Toast.makeText(this, R.string.kiosk_full_lockdown_root_required, Toast.LENGTH_LONG).show();
            return;
        }
        final boolean active = KioskLockdown.isFullKioskActive(this);
        // Enabling without root needs the overlay permission first.
        if (!active && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)
                && !RootHelper.isRooted()) {
            Toast.makeText(this, R.string.kiosk_overlay_perm_required, Toast.LENGTH_LONG).show();
            // Starting the overlay permission screen is wrapped so a device that lacks it only
            // logs a warning.
            try {
                startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + getPackageName())));
            } catch (Throwable e) {
                AppLogger.w(TAG, "overlay perm intent failed: " + e.getMessage());
            }
            return;
        }
        // The disable and enable work runs on worker threads named "FullKioskOff" and
        // "FullKioskOn", never on the UI thread.
        if (active) {
            TvFocus.watch(new AlertDialog.Builder(this)
                    .setTitle(R.string.kiosk_full_lockdown_disable_title)
                    .setMessage(R.string.kiosk_full_lockdown_disable_msg)
                    .setPositiveButton(android.R.string.ok,
                            (d, w) -> new Thread(this::disableFullKiosk, "FullKioskOff").start())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show());
            return;
        }
        TvFocus.watch(new AlertDialog.Builder(this)
                .setTitle(R.string.kiosk_full_lockdown_title)
                .setMessage(R.string.kiosk_full_lockdown_warning)
                .setPositiveButton(android.R.string.ok,
                        (d, w) -> new Thread(this::enableFullKiosk, "FullKioskOn").start())
                .setNegativeButton(android.R.string.cancel, null)
                .show());
    }

    /**
     * Called on a worker thread. On success the prompt flag is written before the UI post, so if
     * the activity dies first the next onCreate still offers the reboot; if it is alive,
     * refreshAfterFullKioskChange shows the dialog, which clears the flag.
     */
    private void disableFullKiosk() {
        final boolean ok = KioskLockdown.disableFullKiosk(this);
        if (ok) armRebootPrompt();
        postIfAlive(() -> refreshAfterFullKioskChange(ok));
    }

    private void enableFullKiosk() {
        final boolean ok = KioskLockdown.enableFullKiosk(this);
        if (ok) armRebootPrompt();
        postIfAlive(() -> refreshAfterFullKioskChange(ok));
    }

    /** Runs the action on the UI thread unless the activity is finishing or gone. */
    private void postIfAlive(final Runnable action) {
        // The alive check runs on the UI thread at the moment the action would run, not when it is
        // posted.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            action.run();
        });
    }

    /** Remembers that a reboot should be offered, even if the activity goes away. */
    private void armRebootPrompt() {
        // The application context reads the same default preferences file; apply writes to disk
        // asynchronously.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean(PREF_REBOOT_PROMPT, true).apply();
    }

    private void maybeShowPendingRebootPrompt() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_REBOOT_PROMPT, false)) {
            showFullKioskRebootDialog();
        }
    }

    /**
     * The flag is removed before showing, so the dialog appears once per arm. It cannot be
     * dismissed by back or outside taps: "now" starts the reboot thread, and "later" just closes
     * it because the flag is already gone.
     */
    private void showFullKioskRebootDialog() {
        if (isFinishing() || isDestroyed()) return;
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(PREF_REBOOT_PROMPT).apply();
        TvFocus.watch(new AlertDialog.Builder(this)
                .setTitle(R.string.kiosk_full_lockdown_reboot_title)
                .setMessage(R.string.kiosk_full_lockdown_reboot_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.kiosk_full_lockdown_reboot_now, SettingsActivity::startRebootThread)
                .setNegativeButton(R.string.kiosk_full_lockdown_reboot_later, null)
                .show());
    }

    /**
     * Label follows the live kiosk state; when unsupported, the button, the lockdown switch and
     * its label are disabled or dimmed to 0.5, and the label gains a "needs root" suffix.
     */
    private void refreshFullKioskButton() {
        if (btnKioskFullLockdown == null) return;
        final boolean active = KioskLockdown.isFullKioskActive(this);
        btnKioskFullLockdown.setText(active ? R.string.kiosk_full_lockdown_disable
                : R.string.kiosk_full_lockdown_enable);
        final boolean supported = KioskLockdown.isSupported();
        btnKioskFullLockdown.setEnabled(supported);
        btnKioskFullLockdown.setAlpha(supported ? 1.0f : 0.5f);
        if (swKioskLockdown != null) {
            swKioskLockdown.setEnabled(supported);
            swKioskLockdown.setAlpha(supported ? 1.0f : 0.5f);
        }
        final TextView tvMethod = findViewById(R.id.tvKioskLockdownMethod);
        if (tvMethod != null) {
            tvMethod.setText(LockTaskHelper.describe(this));
        }
        final TextView tvLabel = findViewById(R.id.tvKioskLockdownLabel);
        if (tvLabel != null) {
            tvLabel.setAlpha(supported ? 1.0f : 0.5f);
            tvLabel.setText(supported ? getString(R.string.kiosk_lockdown_label)
                    : getString(R.string.kiosk_lockdown_label) + " \u2014 "
                    + getString(R.string.kiosk_lockdown_needs_root));
        }
        // Runs after loadPrefs has set the switch, so an active full kiosk overrides the stored
        // choice and writes autostart_on_boot=true immediately, without waiting for Save.
        if (swAutostartOnBoot != null) {
            // Full kiosk forces autostart on boot.
            if (active) {
                swAutostartOnBoot.setChecked(true);
                swAutostartOnBoot.setEnabled(false);
                swAutostartOnBoot.setAlpha(0.5f);
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("autostart_on_boot", true).apply();
                return;
            }
            swAutostartOnBoot.setEnabled(true);
            swAutostartOnBoot.setAlpha(1.0f);
        }
    }

    // ── Exit app ───────────────────────────────────────────────────────────────

    /** Single confirmation menu for leaving the app; see {@link ExitToLauncher}. */
    private void confirmExitApp() {
        ExitToLauncher.show(this, this::doExitApp);
    }

    /**
     * Tears down the kiosk (lock task, autostart service) and closes the whole
     * task stack, then kills the process shortly after.
     */
    private void doExitApp() {
        // Cancels the redirect so the player cannot start during teardown, then releases and stops
        // lock task and the autostart service before finishing every activity in the task.
        handler.removeCallbacks(redirectTask);
        LockTaskHelper.release(this);
        LockTaskHelper.stop(this);
        AutoStartUp.stopForOperatorExit(this);
        finishAffinity();
        // Queued after finishAffinity() so the finish is dispatched first.
        new Handler(getMainLooper()).postDelayed(SettingsActivity::killOwnProcess, 250L);
    }

    /**
     * Runs the shell "reboot" through RootHelper on the "RebootNow" thread, off the UI thread.
     */
    static void rebootDevice() {
        RootHelper.runShell("reboot");
    }

    /** Kills this app's own process. */
    static void killOwnProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** After entering/leaving full kiosk: offer the reboot AND refresh the button. */
    private void refreshAfterFullKioskChange(boolean rootOk) {
        // The button is refreshed after both success and failure; the reboot dialog appears only
        // when the kiosk call reported success.
        refreshFullKioskButton();
        if (rootOk) showFullKioskRebootDialog();
    }

    /**
     * Static with the DialogInterface.OnClickListener signature so it can be passed as a method
     * reference; both arguments are ignored.
     */
    private static void startRebootThread(DialogInterface d, int w) {
        new Thread(SettingsActivity::rebootDevice, "RebootNow").start();
    }

    /**
     * Empty input returns without feedback and keeps the previous passcode. The value is not
     * trimmed, so spaces count, and it goes to SecurePrefs rather than the default preferences.
     */
    private void savePasscode(EditText et, String prefKey, DialogInterface d, int w) {
        final String value = et.getText().toString();
        if (value.isEmpty()) return;
        // Store a hash, never plaintext, in the encrypted store.
        SecurePrefs.get(this).edit()
                .putString(prefKey, HmacHelper.sha256(value)).apply();
    }

    private void saveWifiConfig(TextInputEditText etSsid, TextInputEditText etPassword, DialogInterface dialog,
            int which) {
        // The SSID is trimmed but the password is not, so leading or trailing spaces stay part of
        // it; an empty SSID makes the confirm button do nothing.
        String ssid = etSsid.getText() != null ? etSsid.getText().toString().trim() : "";
        String password = etPassword.getText() != null ? etPassword.getText().toString() : "";
        if (!ssid.isEmpty()) {
            WifiConfigHelper.configure(this, ssid, password, new WifiConfigHelper.Callback() {
                @Override
                public void onSuccess(String s) {
                    Toast.makeText(SettingsActivity.this, 
                        String.format(getString(R.string.wifi_configure_ok), s), 
                        Toast.LENGTH_LONG).show();
                }
                @Override
                public void onError(String e) {
                    Toast.makeText(SettingsActivity.this, 
                        String.format(getString(R.string.wifi_configure_err), e), 
                        Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Runs when the timer fires and uses the in-memory selectedKioskMode, which can differ from
     * the stored one if the operator changed mode without saving.
     */
    private void redirectToPlayer() {
        AppLogger.i(TAG, "Auto-redirect: going to player");
        startActivityForResult(playerIntent(), RESULT_PLAYER);
    }

    private void loadArrayResources() {
        syncPlaylistTitles = getResources().getStringArray(R.array.pref_sync_playlist_titles);
        syncPlaylistValues = getResources().getStringArray(R.array.pref_sync_playlist_values);
        batecTitles = getResources().getStringArray(R.array.pref_batec_titles);
        batecValues = getResources().getStringArray(R.array.pref_batec_values);
        imageTimeTitles = getResources().getStringArray(R.array.pref_image_time_titles);
        imageTimeValues = getResources().getStringArray(R.array.pref_image_time_values);
        dayTitles = getResources().getStringArray(R.array.pref_array_dies);
        dayValues = getResources().getStringArray(R.array.pref_dies_values);
    }

    /**
     * Adapters list titles only; setDropdown puts the title matching the stored value into the
     * field.
     */
    private void setupDropdowns() {
        actvSyncPlaylist.setAdapter(
                new ArrayAdapter<>(this, R.layout.dropdown_item, syncPlaylistTitles));
        actvBatec.setAdapter(
                new ArrayAdapter<>(this, R.layout.dropdown_item, batecTitles));
        actvImageTime.setAdapter(
                new ArrayAdapter<>(this, R.layout.dropdown_item, imageTimeTitles));
    }

    // ── Load / save preferences ────────────────────────────────────────────

    private void loadPrefs() {
        // Every read supplies a default, mostly from string resources, so a fresh install fills
        // the form without stored keys.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        etUser.setText(sp.getString("usuari", ""));
        etDeviceId.setText(sp.getString("num_serie", ""));
        etUrl.setText(sp.getString("url", getString(R.string.pref_default_url_servidor)));
        etFolder.setText(sp.getString("folder_settings", ""));

        setDropdown(actvSyncPlaylist, syncPlaylistValues, syncPlaylistTitles,
                sp.getString("sync_playlist", getString(R.string.pref_default_sync_playlist)));
        setDropdown(actvBatec, batecValues, batecTitles,
                sp.getString("batec", getString(R.string.pref_default_periode_batec)));

        // Video mode is not in the menu; force the default value.
        sp.edit().putString("video_mode", "1").apply();
        setDropdown(actvImageTime, imageTimeValues, imageTimeTitles,
                sp.getString("time_image", getString(R.string.pref_default_image_time)));

        etInicio.setText(sp.getString("inicio", getString(R.string.pref_default_inicio)));
        etInicioSettings.setText(sp.getString("inicio_settings", getString(R.string.pref_default_inicio_settings)));

        swAdjust.setChecked(DisplayDefaults.stretchVideo(sp));
        swPasscodeVolume.setChecked(sp.getBoolean("passcode_show_volume", false));
        swImageFitScreen.setChecked(DisplayDefaults.stretchImages(sp));
        // Autostart on boot; defaults to on.
        swAutostartOnBoot.setChecked(sp.getBoolean("autostart_on_boot", true));
        // Screen orientation: map the stored code to the spinner index.
        final String savedOrientation = OrientationHelper.current(sp);
        int orientationIndex;
        // Inverse of the switch in savePrefs: "portrait" maps to 2 and "auto" to 4, while
        // "landscape" or any unknown code maps to 0. Reordering the spinner entries requires
        // changing both switches.
        switch (savedOrientation) {
            case "portrait":
                orientationIndex = 2;
                break;
            case "portrait_reverse":
                orientationIndex = 3;
                break;
            case "landscape_reverse":
                orientationIndex = 1;
                break;
            case "auto":
                orientationIndex = 4;
                break;
            case "natural":
                orientationIndex = 5;
                break;
            default:
                orientationIndex = 0;
        }
        spOrientation.setSelection(orientationIndex);
        swKioskLockdown.setChecked(sp.getBoolean("kiosk_lockdown", false));
        // Must come after the autostart switch is set, because an active full kiosk forces that
        // switch on.
        refreshFullKioskButton();
        swRestart.setChecked(sp.getBoolean("restart", false));
        selectedKioskMode = sp.getString("kiosk_mode", "playlist");
        // KioskHome decides what the home URL field shows when remotely managed.
        final String kioskHome = sp.getString("kiosk_home_url", "");
        etKioskHomeUrl.setText(KioskHome.settingsText(kioskHome,
                sp.getBoolean("kiosk_remotely_managed", false)));
        etKioskWhitelist.setText(sp.getString("kiosk_whitelist", ""));
        if (swKioskAllowSubresources != null) {
            swKioskAllowSubresources.setChecked(
                    sp.getBoolean("kiosk_allow_subresources", true));
        }
        updateKioskModeButtons();
        // Offline local source: load the stored path, then populate the dropdown.
        selectedOfflineSourcePath = sp.getString("offline_source", "");
        // If the stored path is not among the scanned sources, this replaces
        // selectedOfflineSourcePath with the first source's path.
        refreshOfflineSourceDropdown();
        if (swUsbSyncLocal != null) {
            swUsbSyncLocal.setChecked(sp.getBoolean("usb_sync_local", false));
        }
        // Same key that KioskHome.settingsText read above; it also drives applyKioskManagedLock.
        kioskManagedByServer = sp.getBoolean("kiosk_remotely_managed", false);
        applyKioskManagedLock();

        // Days (default: all days)
        selectedDays = new HashSet<>(sp.getStringSet("dies",
                new HashSet<>(Arrays.asList(dayValues))));
        updateDaysLabel();

        // Time
        selectedTime = sp.getString("preferences_time", getString(R.string.pref_default_time));
        tvTimeValue.setText(selectedTime);

        showRestartManagedByServer(sp);
    }

    /**
     * Locks the kiosk mode controls when the license expired, or when the
     * server manages the kiosk and no local offline override is set.
     */
    private void applyKioskManagedLock() {
        // Example: expired license locks whatever else holds; managed=true with override=false
        // locks; managed=true with override=true unlocks. btnKioskOffline is not disabled
        // anywhere, so offline mode stays selectable while locked.
        tvKioskManagedByServer.setVisibility(kioskManagedByServer ? View.VISIBLE : View.GONE);
        final boolean licenseExpired = LicenseGuard.isLicenseExpired(this);
        if (tvKioskLicenseExpired != null) {
            tvKioskLicenseExpired.setVisibility(licenseExpired ? View.VISIBLE : View.GONE);
        }
        final boolean offlineOverride = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("kiosk_offline_local_override", false);
        final boolean locked = licenseExpired || (kioskManagedByServer && !offlineOverride);
        final float alpha = locked ? 0.5f : 1.0f;
        btnKioskPlaylist.setEnabled(!locked);
        btnKioskWeb.setEnabled(!locked);
        etKioskHomeUrl.setEnabled(!locked);
        etKioskWhitelist.setEnabled(!locked);
        if (swKioskAllowSubresources != null) {
            swKioskAllowSubresources.setEnabled(!locked);
        }
        btnKioskPlaylist.setAlpha(alpha);
        btnKioskWeb.setAlpha(alpha);
        kioskWebFields.setAlpha(alpha);
    }

    private void refreshOfflineSourceDropdown() {
        // Scans using the stored folder_settings value, not the unsaved text in etFolder.
        final List<LocalMediaScanner.Source> sources = LocalMediaScanner.listOfflineSources(this,
                PreferenceManager.getDefaultSharedPreferences(this).getString("folder_settings", ""));
        String[] labels = new String[sources.size()];
        int selected = 0;
        // Example: sources [A, B] with stored path B gives selected=1 and shows B's label; a
        // stored path matching nothing leaves selected=0.
        for (int i = 0; i < sources.size(); i++) {
            labels[i] = sources.get(i).label;
            if (sources.get(i).path.equals(selectedOfflineSourcePath)) {
                selected = i;
            }
        }
        actvOfflineSource.setAdapter(new ArrayAdapter<>(this, R.layout.dropdown_item, labels));
        // Passing false sets the text without filtering the dropdown list.
        actvOfflineSource.setText(labels[selected], false);
        selectedOfflineSourcePath = sources.get(selected).path;
        // Each refresh installs a new listener bound to this scan's list, so positions index the
        // sources currently shown.
        actvOfflineSource.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < sources.size()) {
                selectedOfflineSourcePath = sources.get(position).path;
            }
        });
    }

    /** Muestra quan el servidor subministra un horari de reinici. */
    private void showRestartManagedByServer(final SharedPreferences sp) {
        if (tvRestartManagedByServer == null) return;
        // Null means no server schedule is stored.
        final RestartSchedule.Pair base =
                RestartSchedule.storedServerPair(sp);
        if (base == null) {
            // No server schedule stored: nothing to display.
            tvRestartManagedByServer.setVisibility(View.GONE);
            return;
        }
        // Show days and time shifted into this device's clock.
        final RestartSchedule.Pair local = RestartSchedule.shift(base,
                RestartSchedule.offsetMinutes(System.currentTimeMillis()));
        java.lang.StringBuilder names = new java.lang.StringBuilder();
        for (int intDay : local.days) {
            // Converts the schedule's day numbers into the keys used in dayValues: 7 becomes "1"
            // and every other n becomes n + 1, so 1 becomes "2" and 6 becomes "7". Names come out
            // in the order of local.days, not dayValues.
            String dayStr = String.valueOf(intDay == 7 ? 1 : intDay + 1);
            // Linear lookup of each converted key in dayValues; keys with no match add no name.
            for (int i = 0; i < dayValues.length; i++) {
                if (dayValues[i].equals(dayStr)) {
                    if (names.length() > 0) names.append(", ");
                    // Short day names.
                    names.append(dayTitles[i].length() > 3 ? dayTitles[i].substring(0, 3) : dayTitles[i]);
                }
            }
        }
        // The time comes from the shifted pair, so it is in device-local time, e.g. a server
        // schedule moved across midnight also moves its days.
        tvRestartManagedByServer.setText(
                getString(R.string.restart_managed_by_server, names.toString(), local.time()));
        tvRestartManagedByServer.setVisibility(View.VISIBLE);
    }

    private void savePrefs() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor collects every change and is applied once; the side effects below run after
        // that apply.
        SharedPreferences.Editor ed = sp.edit();

        ed.putString("usuari", safeText(etUser));
        ed.putString("num_serie", safeText(etDeviceId));
        ed.putString("url", safeText(etUrl));
        
        // If folder path changes, make sure playlist.txt and local files are marked for cleanup
        String oldFolder = sp.getString("folder_settings", "");
        String newFolder = safeText(etFolder);
        // Compares trimmed text, e.g. "/sdcard/a" to "/sdcard/b" deletes playlist.txt right away,
        // before the editor is applied, and marks isCleaned.
        if (!newFolder.equals(oldFolder)) {
            new File(getFilesDir(), "playlist.txt").delete();
            ed.putBoolean("isCleaned", true);
        }
        
        ed.putString("folder_settings", newFolder);

        // For sync_playlist and batec the fallback is the stored value, so an interval shown by
        // its panel label (which matches no title) is kept unchanged; time_image falls back to the
        // resource default instead.
        ed.putString("sync_playlist", getDropdownValue(
                actvSyncPlaylist, syncPlaylistTitles, syncPlaylistValues,
                sp.getString("sync_playlist", getString(R.string.pref_default_sync_playlist))));
        ed.putString("batec", getDropdownValue(
                actvBatec, batecTitles, batecValues,
                sp.getString("batec", getString(R.string.pref_default_periode_batec))));
        // Video mode is not in the menu; force the default value.
        ed.putString("video_mode", "1");
        ed.putString("time_image", getDropdownValue(
                actvImageTime, imageTimeTitles, imageTimeValues,
                getString(R.string.pref_default_image_time)));

        // Numeric text inputs, clamped to valid ranges.
        ed.putString("inicio", String.valueOf(clampInt(safeText(etInicio), 0, 3600,
                Integer.parseInt(getString(R.string.pref_default_inicio)))));
        ed.putString("inicio_settings", String.valueOf(clampInt(safeText(etInicioSettings), 1, 60,
                Integer.parseInt(getString(R.string.pref_default_inicio_settings)))));

        // Display toggles (see DisplayDefaults).
        DisplayDefaults.onLocalSwitches(sp, ed,
                swAdjust.isChecked(), swImageFitScreen.isChecked());
        ed.putBoolean("adjust", swAdjust.isChecked());

        ed.putBoolean("passcode_show_volume", swPasscodeVolume.isChecked());
        ed.putBoolean("image_fit_screen", swImageFitScreen.isChecked());
        ed.putBoolean("autostart_on_boot", swAutostartOnBoot.isChecked());
        // Screen orientation: map spinner index → stored code.
        final int orientationIndex = spOrientation.getSelectedItemPosition();
        final String orientationCode;
        switch (orientationIndex) {
            case 1:
                orientationCode = "landscape_reverse";
                break;
            case 2:
                orientationCode = "portrait";
                break;
            case 3:
                orientationCode = "portrait_reverse";
                break;
            case 4:
                orientationCode = "auto";
                break;
            case 5:
                orientationCode = "natural";
                break;
            default:
                orientationCode = "landscape";
        }
        ed.putString("screen_orientation", orientationCode);
        ed.putBoolean("kiosk_lockdown", swKioskLockdown.isChecked());
        ed.putBoolean("restart", swRestart.isChecked());
        ed.putString("kiosk_mode", selectedKioskMode);
        // Offline mode lets the local kiosk settings override server management.
        ed.putBoolean("kiosk_offline_local_override", "offline".equals(selectedKioskMode));
        ed.putString("offline_source",
                selectedOfflineSourcePath == null ? "" : selectedOfflineSourcePath);
        if (swUsbSyncLocal != null) {
            ed.putBoolean("usb_sync_local", swUsbSyncLocal.isChecked());
        }
        ed.putString("kiosk_home_url", KioskHome.settingsValue(safeText(etKioskHomeUrl)));
        // Whitelist text is stored as typed, without trimming.
        ed.putString("kiosk_whitelist",
                etKioskWhitelist.getText() != null ? etKioskWhitelist.getText().toString() : "");
        if (swKioskAllowSubresources != null) {
            ed.putBoolean("kiosk_allow_subresources",
                    swKioskAllowSubresources.isChecked());
        }
        // An empty selection is stored as an empty set, and the label shows "—".
        ed.putStringSet("dies", selectedDays);
        ed.putString("preferences_time", selectedTime);
        ed.apply();

        // Re-arm the scheduled restart.
        RestartScheduler.scheduleNext(this);
        // Apply the kiosk lockdown off the main thread.
        new Thread(() -> KioskLockdown.applyFromPrefs(this), "KioskLockdown").start();
        // Runs on every save; when USB import is on but no key is present, the preferences are
        // still saved and only a toast warns.
        UsbToLocalSync.syncIfEnabled(this);
        if (swUsbSyncLocal != null && swUsbSyncLocal.isChecked() && !UsbSecurity.hasAnyKey(this)) {
            Toast.makeText(this, getString(R.string.usb_import_needs_key), Toast.LENGTH_LONG).show();
        }

        AppLogger.i(TAG, "Settings saved");
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private String safeText(TextInputEditText et) {
        // Returns trimmed text, or "" when the field has no Editable.
        return et.getText() != null ? et.getText().toString().trim() : "";
    }

    /** Parses and clamps to [min,max]; returns fallback on null/empty/malformed. */
    private static int clampInt(String value, int min, int max, int fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        int n;
        try {
            n = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
        // Example with min 0 and max 3600: "-5" gives 0, "7200" gives 3600, " 30 " gives 30.
        if (n < min) return min;
        if (n > max) return max;
        return n;
    }

    private void setDropdown(AutoCompleteTextView actv, String[] values,
                              String[] titles, String selected) {
        // The first value equal to the stored code shows the title at the same index.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(selected)) {
                actv.setText(titles[i], false);
                return;
            }
        }

        // Interval not in the catalog (e.g. set by the remote panel): show its
        // label instead of falling back to the first option.
        final String intervalLabel = PanelSettings.intervalLabel(selected);
        // Checked by array identity, so only the sync playlist and heartbeat dropdowns show a
        // panel label; an unknown time_image code falls through to the first title.
        if (intervalLabel != null
                && (values == syncPlaylistValues || values == batecValues)) {
            actv.setText(intervalLabel, false);
            return;
        }

        // Default to first item
        if (titles.length > 0) actv.setText(titles[0], false);
    }

    private String getDropdownValue(AutoCompleteTextView actv, String[] titles,
                                     String[] values, String fallback) {
        // Exact text match against titles; text that matches none, such as a panel interval label,
        // returns the caller's fallback.
        String text = actv.getText().toString();
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equals(text)) return values[i];
        }
        return fallback;
    }

    // ── Kiosk mode ────────────────────────────────────────────────────────

    private void setKioskMode(String mode) {
        // Only in memory until Save; repaints the buttons and toggles the mode-specific fields.
        selectedKioskMode = mode;
        updateKioskModeButtons();
    }

    private void updateKioskModeButtons() {
        boolean web = "web".equals(selectedKioskMode);
        boolean offline = "offline".equals(selectedKioskMode);
        // Playlist is the catch-all, so any stored mode other than "web" or "offline" paints
        // playlist as selected.
        boolean playlist = !web && !offline;
        final int normal = ContextCompat.getColor(this, R.color.colorBrand);
        final int white = Color.WHITE;
        // Selected: brand fill, white text. Not selected: transparent fill, brand text.
        paintKioskButton(btnKioskPlaylist, playlist, normal, white, Color.TRANSPARENT);
        paintKioskButton(btnKioskWeb, web, normal, white, Color.TRANSPARENT);
        paintKioskButton(btnKioskOffline, offline, normal, white, Color.TRANSPARENT);
        kioskWebFields.setVisibility(web ? View.VISIBLE : View.GONE);
        tvKioskOfflineHint.setVisibility(offline ? View.VISIBLE : View.GONE);
        MediaAccessPrompt.refreshHint(this, btnMediaHint, offline);
        // The offline-source chooser only matters in offline mode
        tilOfflineSource.setVisibility(offline ? View.VISIBLE : View.GONE);
        if (rowUsbSyncLocal != null) {
            rowUsbSyncLocal.setVisibility(offline ? View.VISIBLE : View.GONE);
        }
    }

    // ── Days ──────────────────────────────────────────────────────────────

    private void showDaysDialog() {
        // Pre-checks each row whose value is in the current selection; rows match dayTitles by
        // index.
        boolean[] checked = new boolean[dayValues.length];
        for (int i = 0; i < dayValues.length; i++) {
            checked[i] = selectedDays.contains(dayValues[i]);
        }
        // A new set, so the confirmed choice replaces selectedDays as a new object and cancel
        // leaves the old one untouched.
        final Set<String> picked = new HashSet<>(selectedDays);
        TvFocus.watch(new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pref_title_dies))
                .setMultiChoiceItems(dayTitles, checked, (dialog, which, isChecked) -> {
                    // The boxes edit a copy: only confirm makes it the selection, cancel drops it.
                    if (isChecked) picked.add(dayValues[which]);
                    else picked.remove(dayValues[which]);
                })
                .setPositiveButton(getString(R.string.confirm), (d, w) -> {
                    selectedDays = picked;
                    onDaysConfirmed(d, w);
                })
                .setNegativeButton(getString(R.string.cancelar), null)
                .show());
    }

    private void updateDaysLabel() {
        // Shows "—" when no day is selected.
        if (selectedDays.isEmpty()) {
            tvDaysValue.setText("—");
            return;
        }
        StringBuilder names = new StringBuilder();
        // Names follow dayValues order, not click order; e.g. values at indexes 1 and 3 show their
        // titles cut to three letters, joined by ", ".
        for (int i = 0; i < dayValues.length; i++) {
            if (selectedDays.contains(dayValues[i])) {
                if (names.length() > 0) names.append(", ");
                names.append(dayTitles[i].length() > 3
                        ? dayTitles[i].substring(0, 3) : dayTitles[i]);
            }
        }
        tvDaysValue.setText(names.toString());
    }

    // ── Time ──────────────────────────────────────────────────────────────

    private void showTimeDialog() {
        final TimePickerDialog.OnTimeSetListener listener =
                (view, hourOfDay, minute) -> {
                    // Zero-padded 24-hour format, e.g. hour 7 and minute 5 give "07:05".
                    selectedTime = String.format("%02d:%02d", hourOfDay, minute);
                    tvTimeValue.setText(selectedTime);
                };
        // A malformed selectedTime falls back partly or fully: "9" sets h=9, then parts[1] throws
        // and m stays 0.
        int h = 1, m = 0;
        try {
            String[] parts = selectedTime.split(":");
            h = Integer.parseInt(parts[0]);
            m = Integer.parseInt(parts[1]);
        } catch (Exception ignored) {}
        // On a TV use the dialog theme so the picker stays navigable with a remote.
        final TimePickerDialog tpd = TvSupport.isTv(this)
                ? new TimePickerDialog(this, android.R.style.Theme_Holo_Dialog_NoActionBar,
                        listener, h, m, true)
                : new TimePickerDialog(this, listener, h, m, true);
        // Shown before TvFocus.watch receives it, matching the dialogs that pass an already-shown
        // dialog.
        tpd.show();
        TvFocus.watch(tpd);
    }

    /** Warns when the system WebView is older than the minimum supported Chrome version. */
    private void showWebViewWarningIfOutdated() {
        final TextView tv = findViewById(R.id.tvWebViewOutdated);
        if (tv == null) return;
        if (!WebViewInfo.isOutdated(this)) {
            tv.setVisibility(View.GONE);
            return;
        }
        // Shows the detected Chrome major version alongside the required minimum.
        tv.setText(getString(R.string.webview_outdated_warn,
                WebViewInfo.chromeMajor(this),
                WebViewInfo.MIN_MODERN_CHROME));
        tv.setVisibility(View.VISIBLE);
    }

    // ── WiFi configuration ────────────────────────────────────────────────────

    private void showWifiConfigDialog() {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels, e.g. density 2.0 gives 32px, used as the padding and as the gap below
        // the SSID field.
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        container.setPadding(padding, padding, padding, 0);

        TextInputLayout tilSsid = new TextInputLayout(this);
        tilSsid.setHint(getString(R.string.wifi_configure_ssid));
        // Fields are created fresh each time, so the dialog never shows a previous SSID or
        // password.
        TextInputEditText etSsid = new TextInputEditText(this);
        etSsid.setInputType(InputType.TYPE_CLASS_TEXT);
        tilSsid.addView(etSsid);
        LinearLayout.LayoutParams ssidParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ssidParams.bottomMargin = padding;
        container.addView(tilSsid, ssidParams);

        TextInputLayout tilPassword = new TextInputLayout(this);
        tilPassword.setHint(getString(R.string.wifi_configure_password));
        // Adds the eye icon that toggles whether the password is masked.
        tilPassword.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        TextInputEditText etPassword = new TextInputEditText(this);
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tilPassword.addView(etPassword);
        container.addView(tilPassword);

        TvFocus.watch(new AlertDialog.Builder(this)
                .setTitle(getString(R.string.wifi_configure))
                .setView(container)
                .setPositiveButton(getString(R.string.confirm),
                        (dialog, which) -> saveWifiConfig(etSsid, etPassword, dialog, which))
                .setNegativeButton(getString(R.string.cancelar), null)
                .show());
    }

    private void openWifiSettings() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    @Override
    public void onResume() {
        super.onResume();
        // Permissions may have changed while away; repaint the hint.
        MediaAccessPrompt.refreshHint(this, btnMediaHint,
                "offline".equals(selectedKioskMode));
        // Re-reads distribution, notification and service status in case they changed while
        // another screen was in front.
        Distribution.refreshSettingsEntry(this);
        ServiceNotification.refresh(getApplicationContext());
        ServiceStatusSettings.refresh(this, serviceStatus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The prompt handles its own request codes first; the hint is repainted after each result.
        MediaAccessPrompt.onRequestPermissionsResult(this, requestCode,
                permissions, grantResults);
        MediaAccessPrompt.refreshHint(this, btnMediaHint,
                "offline".equals(selectedKioskMode));
        // The notification refresh runs only for the notification permission request code.
        if (requestCode == PermissionHelper.REQUEST_NOTIFICATIONS) {
            ServiceNotification.refresh(getApplicationContext());
        }
        ServiceStatusSettings.refresh(this, serviceStatus);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending redirect so it cannot open the player after this activity is gone.
        handler.removeCallbacks(redirectTask);
    }

    // Navigation keys pass through; any other key persists the current music volume.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Default handling runs first; navigation keys return its result so focus movement works
        // normally.
        final boolean handled = super.onKeyDown(keyCode, event);
        if (TvFocus.isNavigationKey(keyCode)) return handled;
        // Reads STREAM_MUSIC after super, stores it as int "volume", and reports every
        // non-navigation key as handled.
        if (audioManager != null) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putInt("volume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)).apply();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish this activity.
        handler.removeCallbacks(redirectTask);
        // "back" returns to MainActivity, which decides.
        startActivityForResult(new Intent(this, MainActivity.class), RESULT_SETTINGS);
    }

    private void startAutoRedirectTimer() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int minutes;
        // Example: "5" gives 300000 ms. A non-numeric value or zero or less becomes 5 minutes;
        // savePrefs clamps this key to 1..60.
        try {
            minutes = Integer.parseInt(sp.getString("inicio_settings", "5"));
        } catch (NumberFormatException e) {
            minutes = 5;
        }
        if (minutes <= 0) minutes = 5;

        AppLogger.i(TAG, "Auto-redirect to player in " + minutes + " minutes");
        // Removes any earlier redirect so only one is queued; the timer is armed only from
        // onCreate, so editing the form does not postpone it.
        handler.removeCallbacks(redirectTask);
        redirectTask = this::redirectToPlayer;
        // The 1000L literal makes the product a long before it reaches postDelayed.
        handler.postDelayed(redirectTask, minutes * 60 * 1000L);
    }

    // ── Logs ────────────────────────────────────────────────────────────

    private void startLogsActivity() {
        startActivity(new Intent(this, LogsActivity.class));
    }

    // ── Clean current playlist folder ───────────────────────────────────────

    private void showCleanFolderDialog() {
        // Confirm calls deleteLocalPlaylistFiles directly as the click listener; cancel only
        // closes the dialog.
        TvFocus.watch(new AlertDialog.Builder(this)
                .setTitle(getString(R.string.text_delete_playlist_folder))
                .setMessage(getString(R.string.text_delete_playlist_folder2))
                .setPositiveButton(getString(R.string.confirm), this::deleteLocalPlaylistFiles)
                .setNegativeButton(getString(R.string.cancelar), null)
                .show());
    }

    // ── Passcode ───────────────────────────────────────────────────

    private void showUserPasscodeDialog() {
        // Stored under "contraUser_settings", separate from the admin key.
        showPasscodeChangeDialog(getString(R.string.pref_title_contraUser_settings),
                "contraUser_settings");
    }

    /** Single-field dialog that stores a hash of the new passcode under prefKey. */
    private void showPasscodeChangeDialog(String title, final String prefKey) {
        final EditText etPass = new EditText(this);
        // Password input type masks the typed characters.
        etPass.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPass.setHint(R.string.cadena_settings);

        final int pad = (int) (16 * getResources().getDisplayMetrics().density);
        FrameLayout wrap = new FrameLayout(this);
        // 16dp sides and 8dp top, e.g. density 2.0 gives 32px and 16px.
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(etPass);

        TvFocus.watch(new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(wrap)
                .setPositiveButton(android.R.string.ok, (d, w) -> savePasscode(etPass, prefKey, d, w))
                .setNegativeButton(android.R.string.cancel, null)
                .show());
    }

    /** Opens the QR pairing screen and closes Settings. */
    private void openPairingScreen(final View v) {
        // finish removes Settings from the back stack; the pending redirect is cleared by
        // onDestroy once finishing completes.
        startActivity(new Intent(this, PairingActivity.class));
        finish();
    }
}
