/*
 * Lets an operator enter a user name, a device id and an optional password, checks that the
 * network and the server respond, then saves the values and starts the foreground service and the
 * player. Listener classes reach the private handlers only through the public static entry points,
 * which forward each call unchanged. The server check builds a signed request whose reply comes
 * back through ServerCheckListener into the parse or error handlers, which update the status
 * icons. The etFocused field is shared by the focus listeners, the refresh button and the touch
 * interceptor. onCreate must bind every view before the first status check runs.
 */
package valdalor.rds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Pantalla de configuración de la tablet (login / datos del dispositivo).
 */
public class SettingsUser extends AppCompatActivity {

    /**
     * Tag passed to AppLogger for this screen's error lines.
     */
    private static final String TAG = "SettingsUser";
    
    /**
     * Sent as the "inici" query parameter, as a decimal string, with every status request built in
     * estatWebService.
     */
    int inici = 1;
    ImageView imgInternet;
    TextView tvInternet;
    EditText etUser;
    EditText etIdDevice;
    EditText etPwdSetting;
    TextView tvServer;
    ImageView discServ;
    MaterialButton btnVerify,btnCancel, btnSaveQuit, btnWifi;
    /**
     * Last edit field that reported a focus change. It is set on both gaining and losing focus, so
     * it may name a field that no longer has focus; callers check isFocused() where that matters.
     */
    EditText etFocused;

    // Entry points used by the shared listener classes.
    public static void onSaveClick(SettingsUser a, View v) {
        // Each static entry point forwards to the private method of the same instance, so the
        // listener classes need no access to private members.
        a.saveAndStart(v);
    }

    public static void runRootCheck(SettingsUser a, TextView t) {
        a.checkRootAndShow(t);
    }

    public static void showRootResult(SettingsUser a, TextView t, boolean rooted) {
        a.displayRootResult(t, rooted);
    }

    public static void onRefreshClick(SettingsUser a, View v) {
        a.checkConnectionClick(v);
    }

    public static void onUserFocusChange(SettingsUser a, View v, boolean hasFocus) {
        a.userFocusChanged(v, hasFocus);
    }

    public static void onPasswordFocusChange(SettingsUser a, View v, boolean hasFocus) {
        a.passwordFocusChanged(v, hasFocus);
    }

    public static void onDeviceIdFocusChange(SettingsUser a, View v, boolean hasFocus) {
        a.deviceIdFocusChanged(v, hasFocus);
    }

    public static void onWifiClick(SettingsUser a, View v) {
        a.openWifiSettings(v);
    }

    public static void onPlayerClick(SettingsUser a, View v) {
        a.openPlayer(v);
    }

    public static void onPairClick(SettingsUser a, View v) {
        a.startPairing(v);
    }

    public static void handleServerResponse(SettingsUser a, String r) {
        a.parseServerResponse(r);
    }

    public static void handleServerError(SettingsUser a, VolleyError e) {
        a.reportServerError(e);
    }

    /**
     * isEmpty() is evaluated before the focus test, so its toast can appear even while a field is
     * focused. The check runs only when both fields are filled and neither the user nor the device
     * field has focus; any other case puts the server indicator back to pending.
     */
    private void tryCheckServer() {
        boolean focused = etUser.isFocused() || etIdDevice.isFocused();
        if (!isEmpty() && !focused) {
            verifyConnection();
            checkServer();
            return;
        }
        resetServerStatus();
    }

    private void verifyConnection() {
        boolean connected = isNetworkConnected();
        setInternetStatus(connected, connected ? "OK" : getString(R.string.connection_error));
    }

    /**
     * Pending icon plus an em dash marks the server state as unknown rather than failed.
     */
    private void resetServerStatus() {
        discServ.setImageResource(R.drawable.ic_estat_pend);
        tvServer.setText("\u2014");
    }

    private void setInternetStatus(boolean ok, String text) {
        imgInternet.setImageResource(ok ? R.mipmap.ic_estat_online : R.mipmap.ic_estat_offline);
        tvInternet.setTextColor(ContextCompat.getColor(this, ok ? R.color.colorGreen : R.color.colorRed));
        tvInternet.setText(text);
    }

    private void setServerStatus(boolean ok, String text) {
        discServ.setImageResource(ok ? R.mipmap.ic_estat_online : R.mipmap.ic_estat_offline);
        tvServer.setTextColor(ContextCompat.getColor(this, ok ? R.color.colorGreen : R.color.colorRed));
        tvServer.setText(text);
    }

    /**
     * The user field is tested first, so at most one toast is shown per call. Only zero-length
     * text counts as empty, so a field holding only spaces passes here, unlike the trimmed test in
     * the pairing watcher.
     */
    private boolean isEmpty() {
        if (etUser.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.user_vacio), Toast.LENGTH_SHORT).show();
            return true;
        }
        if (etIdDevice.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.id_vacio), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void checkServer() {
        if (isEmpty()) {
            resetServerStatus();
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // If no "url" preference exists, the literal "url_tablet" is used as the base URL.
        estatWebService(etUser.getText().toString(),
                etIdDevice.getText().toString(),
                prefs.getString("url", "url_tablet"));
    }

    private void estatWebService(String nom_user, String etiDisp, String url) {
        RequestQueue queue = MySingleton.getInstance(this).getRequestQueue();
        String dataFile = "WebServiceTabletV2Android.php";
        final String accio = "esticViu";
        String token = HmacHelper.getOrCreateToken(this);
        // Unix time in seconds, not milliseconds, for the signer.
        long timestamp = System.currentTimeMillis() / 1000;
        
        // LinkedHashMap keeps usr, ref, accio and inici in insertion order when they reach the
        // signer.
        Map<String, String> extraParams = new LinkedHashMap<>();
        extraParams.put("usr", nom_user);
        extraParams.put("ref", etiDisp);
        extraParams.put("accio", accio);
        extraParams.put("inici", String.valueOf(inici));
        
        String finalUrl = HmacHelper.buildSignedUrlV2(url + "suport/" + dataFile, accio, etiDisp, timestamp, extraParams, "", token);
        
        // The URL is signed before the connectivity test, but offline nothing is queued and the
        // server shows the user error straight away.
        if (!isNetworkConnected()) {
            setServerStatus(false, getString(R.string.user_error));
            return;
        }
        
        // Two separate ServerCheckListener instances serve as the success and error callbacks;
        // they lead to handleServerResponse and handleServerError.
        StringRequest stringRequest = new StringRequest(finalUrl,
                new ServerCheckListener(this),
                new ServerCheckListener(this));
        queue.add(stringRequest);
    }

    private void reportServerError(VolleyError error) {
        // Falls back to the exception class name when there is no message. For example, a 403
        // reply yields something like "AuthFailureError (HTTP 403)".
        String msg = error.getMessage() != null
                ? error.getMessage()
                : error.getClass().getSimpleName();
        if (error.networkResponse != null) {
            msg += " (HTTP " + error.networkResponse.statusCode + ")";
        }
        AppLogger.e(TAG, "Server error: " + msg + " " + error.getMessage());
        setServerStatus(false, getString(R.string.user_error));
        Toast.makeText(this, getString(R.string.server_error_toast) + ": " + msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts two reply formats. A bare integer succeeds only if it is 0: "0" shows OK, while "3"
     * shows the user/password error without logging. Anything else is parsed as JSON: a msg of
     * "invalid signature" shows the token error, and a status of 0 shows OK. Unparseable text, or
     * JSON with any other content, is logged and treated as a user/password failure.
     */
    private void parseServerResponse(String respuesta) {
        respuesta = respuesta.trim();
        boolean success = false;
        boolean invalidToken = false;
        try {
            int v = Integer.parseInt(respuesta);
            if (v == 0) success = true;
        } catch (NumberFormatException ignored) {
            try {
                JSONObject json = new JSONObject(respuesta);
                invalidToken = "invalid signature".equals(json.optString("msg"));
                // The optInt default of 1 makes a missing or non-numeric status count as failure.
                if (!invalidToken && json.has("status") && json.optInt("status", 1) == 0) {
                    success = true;
                }
            } catch (Exception ignored2) {
            }
            if (!success && !invalidToken) {
                AppLogger.e(TAG, "Server check unexpected response: " + respuesta);
            }
        }
        if (success) {
            setServerStatus(true, "OK");
        } else if (invalidToken) {
            setServerStatus(false, getString(R.string.error_invalid_token));
            Toast.makeText(this, getString(R.string.error_invalid_token), Toast.LENGTH_LONG).show();
        } else {
            setServerStatus(false, getString(R.string.user_error));
            Toast.makeText(this, getString(R.string.error_user_pass), Toast.LENGTH_SHORT).show();
        }
    }

    private void checkConnectionClick(View v) {
        // Clearing focus can fire the focus listeners, including the password one, which runs its
        // own server check before this one.
        if (etFocused != null) etFocused.clearFocus();
        if (isNetworkConnected()) {
            setInternetStatus(true, "OK");
            checkServer();
        } else {
            setInternetStatus(false, getString(R.string.connection_error));
            setServerStatus(false, getString(R.string.user_error));
            Toast.makeText(this, getString(R.string.connection_error_toast), Toast.LENGTH_SHORT).show();
        }
    }

    private void openWifiSettings(View v) {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    private void openPlayer(View v) {
        // Opens the player without saving the form or finishing this screen.
        startActivity(playerIntent());
    }

    /** Opens the player for the current mode: web mode → kiosk browser, otherwise → player. */
    private Intent playerIntent() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        Class<?> target = "web".equals(p.getString("kiosk_mode", ""))
                ? KioskBrowserActivity.class : PlayerActivity.class;
        return new Intent(this, target);
    }

    /** Emparejar esta tablet por QR. */
    private void startPairing(View v) {
        // The settings screen is finished after launching pairing, so it is not left under it in
        // the back stack.
        startActivity(new Intent(this, PairingActivity.class));
        finish();
    }

    private void saveAndStart(View v) {
        // Nothing is saved unless both the user and device id fields are non-empty.
        if (isEmpty()) return;

        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = plain.edit();
        e.putString("usuari", etUser.getText().toString());
        e.putString("num_serie", etIdDevice.getText().toString());

        // The user password lives in SecurePrefs, only hashed, and is only
        // rewritten when a different one was typed.
        String newPass = etPwdSetting.getText().toString();
        // An empty password field keeps the stored hash. A typed one is hashed with SHA-256 and
        // written only if it differs from the stored hash.
        if (!newPass.isEmpty()) {
            String hash = HmacHelper.sha256(newPass);
            SharedPreferences secure = SecurePrefs.get(this);
            if (!hash.equals(secure.getString(
                    "contraUser_settings", ""))) {
                secure.edit()
                        .putString("contraUser_settings", hash)
                        .apply();
            }
        }

        // The plain preferences are applied after the secure write; both apply() calls are
        // asynchronous.
        e.apply();
        // The service starts before the player activity is launched, and this screen stays open
        // underneath it.
        ContextCompat.startForegroundService(this, new Intent(this, AutoStartUp.class));
        startActivity(playerIntent());
    }

    private void userFocusChanged(View v, boolean hasFocus) {
        etFocused = etUser;
        // Leaving the user or device field only resets the indicator; only leaving the password
        // field triggers a new check.
        if (!hasFocus) resetServerStatus();
    }

    private void deviceIdFocusChanged(View v, boolean hasFocus) {
        etFocused = etIdDevice;
        if (!hasFocus) resetServerStatus();
    }

    private void passwordFocusChanged(View v, boolean hasFocus) {
        etFocused = etPwdSetting;
        if (!hasFocus) tryCheckServer();
    }

    /**
     * Any exception, or no active network, counts as disconnected.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
    private void displayRootResult(TextView target, boolean isRoot) {
        // App version and root state, one line.
        target.setText(getString(R.string.device_info_fullFmt,
                BuildConfig.VERSION_NAME,
                getString(isRoot ? R.string.device_info_root_yes : R.string.device_info_root_no)));
    }

    /** Runs the (potentially slow) root probe on the background thread, then renders on the UI thread. */
    private void checkRootAndShow(final TextView target) {
        // The probe runs on the calling thread, which in this class is the "DeviceInfoRoot" thread
        // started by renderDeviceInfo. Only the text update is posted to the UI thread through
        // runOnUiThread.
        final boolean isRoot = RootHelper.isRooted();
        runOnUiThread(new SettingsRefreshTask(this, target, isRoot, 1));
    }

    private void setupLanguageSpinner() {
        Spinner sp = findViewById(R.id.spinnerLang);
        // Layouts without this spinner simply skip language selection.
        if (sp == null) return;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, LANG_LABELS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);

        // Preselect the current locale once, silently (setSelection with fire=false).
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        // With no app-wide locale set, "en" is assumed. A language missing from LANG_CODES leaves
        // index 0 (English); for example, "ca" selects index 2.
        String current = locales.isEmpty()
                ? "en" : locales.get(0).getLanguage();
        int start = 0;
        for (int i = 0; i < LANG_CODES.length; i++) {
            if (LANG_CODES[i].equalsIgnoreCase(current)) { start = i; break; }
        }
        sp.setSelection(start, false);

        // Remember the preselected position so its selection event is ignored.
        final int firstAcceptedIdx = start;
        sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            // Starts at the preselected index, so the selection event Android delivers for that
            // index is ignored instead of triggering a locale change.
            int lastPos = firstAcceptedIdx;

            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view,
                                       int position, long id) {
                // Same position as before: nothing to change.
                if (position == lastPos) return;
                lastPos = position;
                String code = LANG_CODES[position];
                // The choice is stored as "agent_lang" and also applied app-wide through
                // AppCompatDelegate.
                PreferenceManager.getDefaultSharedPreferences(SettingsUser.this)
                        .edit().putString("agent_lang", code).apply();
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(code));
                // Tell the user a restart is needed for the language change.
                Toast.makeText(SettingsUser.this, getString(R.string.lang_restart_required),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) { /* no-op */ }
        });
    }

    /**
     * LANG_CODES and LANG_LABELS are parallel arrays: the spinner position indexes both, so they
     * must stay the same length and order.
     */
    private static final String[] LANG_CODES = { "en", "es", "ca", "fr", "pt" };
    private static final String[] LANG_LABELS = {
            "English", "Español", "Català", "Français", "Português"
    };

    @Override
    public void onStop() {
        super.onStop();
        // The coach marks belong to this screen: not floating over the next one.
        OnboardingPrompts.dismissAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is applied before super.onCreate.
        OrientationHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_user);
        PermissionHelper.requestOnboardingIfNeeded(this);
        OnboardingPrompts.runIfNeeded(this);

        // All views must be bound here before the listeners and the status checks at the end of
        // onCreate use them.
        imgInternet = findViewById(R.id.ivPending);
        discServ    = findViewById(R.id.ivDiscServ);
        tvInternet  = findViewById(R.id.tvInternet);
        tvServer    = findViewById(R.id.tvServidor);
        etUser      = findViewById(R.id.etUsuario);
        etIdDevice  = findViewById(R.id.etIdDisp);
        etPwdSetting= findViewById(R.id.etPwdSet);
        btnVerify   = findViewById(R.id.btnVerify);
        btnCancel   = findViewById(R.id.btnCancelar);
        btnSaveQuit = findViewById(R.id.btnGuardar);
        btnWifi     = findViewById(R.id.btnWifi);

        MaterialButton btnPairQr = findViewById(R.id.btnPairQr);
        btnPairQr.setOnClickListener(new ButtonClickListener(this, 3));
        // The pairing button only shows while user or device id is missing.
        TextWatcher pairWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Fields are trimmed here, so whitespace-only input still counts as missing and
                // keeps the pairing button visible.
                boolean complete = !etUser.getText().toString().trim().isEmpty()
                        && !etIdDevice.getText().toString().trim().isEmpty();
                btnPairQr.setVisibility(complete ? View.GONE : View.VISIBLE);
            }
        };
        etUser.addTextChangedListener(pairWatcher);
        etIdDevice.addTextChangedListener(pairWatcher);

        setupLanguageSpinner();

        VolumeControl.bind(this);

        renderDeviceInfo();

        // Keeps the soft keyboard hidden when the screen opens, even though an edit field may take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences securePrefs = SecurePrefs.get(this);

        // First run: no server URL stored yet (MainActivity seeds the passcodes before any
        // settings screen opens, so they cannot mark it)
        if (!prefs.contains("url")) {
            // Initialize defaults (passwords are stored hashed)
            initDefaults(prefs, securePrefs);
        } else {
            // The watchers are already attached, so these setText calls update the pairing
            // button's visibility.
            loadSavedCredentials(prefs);
        }

        // The argument is unused. This call sets the initial visibility on first run, when
        // initDefaults writes no text to the fields and the watcher never fires.
        pairWatcher.afterTextChanged(null);

        FrameLayout touchInterceptor = findViewById(R.id.touchInterceptor);
        // Returning false lets every touch continue to the views below. A touch down outside the
        // focused field clears its focus, runs the server check and hides the keyboard.
        touchInterceptor.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (etFocused != null && etFocused.isFocused()) {
                    Rect outRect = new Rect();
                    etFocused.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        etFocused.clearFocus();
                        tryCheckServer();
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
            return false;
        });

        // The integer selects which focus handler each listener calls: user, device id or
        // password.
        etUser.setOnFocusChangeListener(new FocusChangeListener(this, 0));
        etIdDevice.setOnFocusChangeListener(new FocusChangeListener(this, 1));
        etPwdSetting.setOnFocusChangeListener(new FocusChangeListener(this, 2));

        btnCancel.setOnClickListener(new ButtonClickListener(this, 4));
        btnSaveQuit.setOnClickListener(new ButtonClickListener(this, 0));
        btnVerify.setOnClickListener(new ButtonClickListener(this, 1));
        btnWifi.setOnClickListener(new ButtonClickListener(this, 2));

        // The screen opens with the internet indicator filled and, when both fields are already
        // saved, a server check.
        verifyConnection();
        tryCheckServer();
    }

    private void renderDeviceInfo() {
        final TextView dev = findViewById(R.id.tvDeviceInfo);
        if (dev == null) return;
        // The version-only text shows first and is replaced once the root probe finishes on its
        // background thread.
        dev.setText(getString(R.string.device_info_versionFmt, BuildConfig.VERSION_NAME));
        new Thread(new DispatchRunnable(this, dev, 14),
                "DeviceInfoRoot").start();
    }

    private void loadSavedCredentials(SharedPreferences prefs) {
        etUser.setText(prefs.getString("usuari", ""));
        etIdDevice.setText(prefs.getString("num_serie", ""));
    }

    /**
     * Runs only when no "url" preference exists. It writes hashed default user and admin passcodes
     * into SecurePrefs; the admin hash is the one StopActivity compares against. It then seeds the
     * plain preferences with blank credentials and the server URL.
     */
    private void initDefaults(SharedPreferences prefs, SharedPreferences securePrefs) {
        Set<String> dies = new HashSet<>();
        // Fills the "dies" set with the strings "1" to "7".
        for (int i = 1; i <= 7; i++) dies.add(String.valueOf(i));

        securePrefs.edit()
                .putString("contraUser_settings", HmacHelper.sha256("0000"))
                .putString("contrassenya_settings", HmacHelper.sha256("2016"))
                .apply();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("usuari", "");
        editor.putString("num_serie", "");
        editor.putString("url", "https://player.example/");
        editor.putInt("volume", 15);
        // The default media folder is "/0" under the external storage root.
        editor.putString("folder_settings",
                Environment.getExternalStorageDirectory() + "/0");
        editor.putString("sync_playlist", "1");
        editor.putString("batec", "1");
        editor.putStringSet("dies", dies);
        editor.putString("preferences_time", "01:00");
        editor.putBoolean("restart", false);
        editor.putString("inicio", "60");
        editor.putString("inicio_settings", "5");
        editor.putString("video_mode", "1");

        // Default image duration (seconds) used when a playlist entry has no
        // per-item duration.
        editor.putString("time_image", "20");
        // Default image scale depends on whether this is a panel display.
        // Only applied once — existing installations keep whatever mode the
        // technician already set.
        editor.putBoolean("image_fit_screen", !DisplayDefaults.isPanel(prefs));

        // Kiosk: blank home URL; navigation bar shows by default.
        editor.putString("kiosk_home_url", "");
        // Kiosk defaults: the navigation bar is shown and the home URL is blank.
        editor.putBoolean("kiosk_hide_nav", false);

        // apply() is asynchronous, but reads through the same SharedPreferences see the new values
        // at once.
        editor.apply();
    }
}
