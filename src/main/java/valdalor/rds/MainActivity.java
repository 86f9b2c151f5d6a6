package valdalor.rds;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

/**
 * Entry screen of the kiosk. With a URL and both credentials set it starts AutoStartUp, sends a
 * heartbeat and schedules the player launch. Otherwise it opens the pairing screen and finishes.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG         = "MAIN ACTIVITY";
    private static final int    RESULT_SETTINGS = 1;
    private static final int    RESULT_PLAYER   = 2;

    /**
     * Holds the pending player launch posted on handler. Every path that must keep the operator on
     * this screen removes it first.
     */
    private Runnable counter = null;
    private Handler  handler = new Handler();
    private Handler  mHandler = new Handler();

    // First entry into MainActivity
    public int restart = 1;
    /**
     * Sent as the "inici" parameter with every heartbeat. It is cleared only after a reply that
     * shows the device online, so the server keeps seeing 1 until then.
     */
    public int inici = 1;

    public Context context_main = getBaseContext();

    /**
     * A single thread runs the Play Store lookups one at a time, off the main thread, where
     * Android refuses network I/O.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Looks up the app's version on the Play Store in the background and
    // triggers an account sync when it differs from the installed one.
    private void checkPlayStoreVersion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;  // only on API 23+
        executor.execute(() -> fetchPlayStoreVersion(this));
    }

    /**
     * Sends one signed heartbeat and sets the status icon and label from the reply. Volley
     * delivers both callbacks on the main thread, so the views are updated directly.
     */
    private void estat_web_service(String usuari, String num_serie, String url) {

        ImageView estat_tablet = findViewById(R.id.imageView);
        TextView id_no_autoritzada    = findViewById(R.id.textView);

        RequestQueue queue = MySingleton.getInstance(this).getRequestQueue();

        String accio = "esticViu";

        StringRequest stringRequest;

        // Signed heartbeat URL (HMAC token of this device)
        String hmacToken = HmacHelper.getOrCreateToken(this);
        // The timestamp is in whole seconds, not milliseconds, and goes into the signed URL.
        long ts = System.currentTimeMillis() / 1000;
        // LinkedHashMap keeps the parameters in insertion order, so buildSignedUrlV2 always
        // receives them in the same order.
        java.util.Map<String, String> esticParams = new java.util.LinkedHashMap<>();
        esticParams.put("usr",   usuari);
        esticParams.put("ref",   num_serie);
        esticParams.put("accio", accio);
        esticParams.put("inici", String.valueOf(inici));
        String url_share = HmacHelper.buildSignedUrlV2(
                url + "suport/WebServiceTabletV2Android.php", accio, num_serie, ts, esticParams, "", hmacToken);

        // Without an active connection no request is queued and the offline state is shown at
        // once.
        ConnectivityManager connectivitymanagerEstatWS =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivitymanagerEstatWS.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            // No network: show offline state and skip the request.
            estat_tablet.setImageResource(R.mipmap.ic_estat_offline);
            id_no_autoritzada.setText(R.string.dispo_fail);
            return;
        }
        stringRequest = new StringRequest(
                    Request.Method.GET,
                    url_share,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A bare integer is tried first: 0 shows the device online and any
                            // other number leaves it offline. Anything else is read as JSON, and
                            // text that is not JSON leaves it offline.
                            String trimmed = response.trim();
                            boolean online = false;
                            boolean invalidSig = false;
                            try {
                                int code = Integer.parseInt(trimmed);
                                online = (code == 0);
                            } catch (NumberFormatException jsonEx) {
                                try {
                                    JSONObject json = new JSONObject(trimmed);
                                    String msg = json.optString("msg");
                                    invalidSig = "invalid signature".equals(msg);
                                    boolean hasStatus = json.has("status");
                                    // The default of 1 keeps a non-numeric "status" from counting
                                    // as 0. A signature rejection is never treated as online.
                                    online = !invalidSig && hasStatus
                                            && json.optInt("status", 1) == 0;
                                } catch (Exception e) {
                                    online = false;
                                }
                                // Only replies that neither carry a zero status nor reject the
                                // signature are logged. A non-zero bare integer is not logged.
                                if (!online && !invalidSig) {
                                    AppLogger.e(TAG, "heartbeat unexpected response: " + trimmed);
                                }
                            }

                            // A zero code or zero status shows the device online and stops sending
                            // inici=1.
                            if (online) {
                                estat_tablet.setImageResource(R.mipmap.ic_estat_online);
                                id_no_autoritzada.setText(R.string.dispo_ok);
                                inici = 0;
                            } else {
                                estat_tablet.setImageResource(R.mipmap.ic_estat_offline);
                                if (invalidSig) {
                                    String msg = getString(R.string.error_invalid_token);
                                    id_no_autoritzada.setText(msg);
                                    AppLogger.e(TAG, "Invalid token — unlock device in the management panel");
                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                } else {
                                    id_no_autoritzada.setText(R.string.dispo_no_autorizado);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                // Network and HTTP failures show the same not-authorised label as a rejected
                // reply.
                @Override
                public void onErrorResponse(VolleyError error) {
                    estat_tablet.setImageResource(R.mipmap.ic_estat_offline);
                    id_no_autoritzada.setText(R.string.dispo_no_autorizado);
                }
            });
        // Send webservice
        queue.add(stringRequest);
    }

    // Static forwarders to private members, used by the lambdas in this class.
    public static void handleMenuButtonClick(MainActivity a, View v) { a.onMenuButtonClick(v); }
    public static void fetchPlayStoreVersion(MainActivity a) { a.queryPlayStoreVersion(); }
    public static void compareStoreVersion(MainActivity a, String s) { a.compareStoreVersion(s); }
    public static Runnable getCounter(MainActivity a) { return a.counter; }
    public static Handler getHandler(MainActivity a) { return a.handler; }
    public static Intent getPlayerIntent(MainActivity a) { return a.playerIntent(); }
    public static void forceKillProcess() { killProcess(); }
    public static void exitOperatorSession(MainActivity a) { a.exitOperatorSessionNow(); }

    private static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // Stops the service for an operator exit, closes the task and kills the process shortly after.
    private void exitOperatorSessionNow() {
        // AutoStartUp is stopped before the task is closed. The kill is posted 250 ms later, not
        // run at once, so finishAffinity returns and the main looper gets to process it first.
        AutoStartUp.stopForOperatorExit(this);
        finishAffinity();
        new Handler(getMainLooper()).postDelayed(() -> forceKillProcess(), 250L);
    }

    /**
     * The popup reuses onOptionsItemSelected, so its items behave exactly like the action bar
     * menu.
     */
    private void onMenuButtonClick(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
        popup.setOnMenuItemClickListener(this::onOptionsItemSelected);
        popup.show();
    }

    /**
     * Any difference in the version string triggers the sync, not only a newer store version. A
     * null or empty store version (a failed lookup) does nothing. If the package lookup fails,
     * versionName stays "" and any store version counts as different.
     */
    private void compareStoreVersion(String playStoreVersion) {
        String versionName     = "";

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AppLogger.i(TAG, "Play Store version=" + playStoreVersion + " app version=" + versionName);

        if (playStoreVersion != null && !playStoreVersion.isEmpty()) {
            if (!playStoreVersion.equals(versionName)) {    // if both version are different
                try {
                    AppLogger.i(TAG, "newer version on Play Store — triggering account sync");
                    sincronitzaCompte(getBaseContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the executor thread. Every failure, including a page without the version element,
     * ends with a null version instead of an exception.
     */
    private void queryPlayStoreVersion() {

        String newVersion = null;
        final int TIMEOUT_MS = 30 * 1000; // 30 seconds
        try{
            Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=sp")
                    .timeout(TIMEOUT_MS)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get();

            Elements element = document.select("div[itemprop=softwareVersion]");

            // first() is null when nothing matches; the resulting exception is caught below and
            // the version stays null.
            newVersion = element.first().ownText();
        } catch (Throwable e) {
            AppLogger.w(TAG, "Play Store version check skipped: " + e.getClass().getSimpleName());
        }

        final String versionResult = newVersion;
        // handler was created with the activity on the main thread, so the comparison runs there.
        handler.post(() -> compareStoreVersion(this, versionResult));
    }

    /**
     * Reads the first Google account and, if present, asks the calendar sync
     * provider (com.android.calendar) to sync it.
     */
    public static void sincronitzaCompte(Context context) {

        // Returns without reading accounts when GET_ACCOUNTS has not been granted.
        AccountManager manager = AccountManager.get(context);
        // Runtime GET_ACCOUNTS check
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            AppLogger.w(TAG, "GET_ACCOUNTS permission missing — skipping Google account sync");
            return;
        }
        // Only the first "com.google" account is used. Sync is switched on for it permanently, not
        // just requested once.
        Account[] google_account = manager.getAccountsByType("com.google");

        String account_name = "";
        String account_type = "";
        if (google_account.length > 0) {
            account_name = google_account[0].name;
            account_type = google_account[0].type;
        }

        if (account_name != "") {
            Account account = new Account(account_name, account_type);
            String authority = CalendarContract.AUTHORITY;
            ContentResolver.setSyncAutomatically(account, authority, true);
            AppLogger.i(TAG, "requesting Google account sync for " + account_name);
            ContentResolver.requestSync(account, authority, new Bundle());
        } else {
            AppLogger.w(TAG, "No Google account found — sync skipped");
        }
    }

    private static final long COMEBACK_PLAYER_DELAY_MS = 3000;

    /** Time of the last launch of the pairing screen; used to skip duplicate launches. */
    private static long sPairingLaunchAt = 0;

    /**
     * Launch target for the player surface, based on the "kiosk_mode"
     * preference:
     *   "web"     → KioskBrowserActivity
     *   otherwise → PlayerActivity ("offline" also marks the intent)
     */
    private Intent playerIntent() {
        // A missing preference reads as "", which opens PlayerActivity without the offline extra.
        String mode = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getString("kiosk_mode", "");
        Class<?> clazz = "web".equals(mode) ? KioskBrowserActivity.class : PlayerActivity.class;
        Intent i = new Intent(this, clazz);
        // If the target activity is already in the task, the activities above it are cleared
        // instead of stacking a second copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tell the player it runs in offline kiosk mode.
        if ("offline".equals(mode)) {
            i.putExtra("offline_kiosk", true);
        }
        return i;
    }

    /**
     * First-launch defaults for the two passcode keys. Seeds the hashed
     * default codes into SecurePrefs only when a key is missing, so codes
     * set later are preserved.
     */
    private void seedDefaultPasscodesIfAbsent() {
        // Any failure here is only logged, and onCreate carries on.
        try {
            // Store SHA-256 hashes, not plaintext.
            final String ADMIN_KEY = "contrassenya_settings";
            final String USER_KEY  = "contraUser_settings";
            SharedPreferences sp = SecurePrefs.get(this);
            SharedPreferences.Editor ed = null;
            // Each key is checked on its own, so an existing admin code is kept while a missing
            // user code is still seeded. The editor is created only when something is missing.
            if (!sp.contains(ADMIN_KEY)) {
                ed = sp.edit();
                ed.putString(ADMIN_KEY, HmacHelper.sha256("2016"));
            }
            if (!sp.contains(USER_KEY)) {
                if (ed == null) ed = sp.edit();
                ed.putString(USER_KEY, HmacHelper.sha256("0000"));
            }
            if (ed != null) {
                ed.apply();
                AppLogger.i(TAG, "seeded default menu passcodes");
            }
        } catch (Throwable t) {
            AppLogger.w(TAG, "passcode seed failed: " + t);
        }
    }

    /** Version shown in the version label. */
    private static final String VERSION = BuildConfig.VERSION_NAME;

    /**
     * The label uses the VERSION constant, not the package versionName compared against the Play
     * Store, so the two can differ.
     */
    public static String versionLabel(Context c) {
        return c.getString(R.string.version_label_fmt, VERSION);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, because the application context is reachable only
        // once the base context is attached.
        MultiDex.install(getApplicationContext());
    }

    public String getDeviceInfo() {
        // Logs the device model and code; returns the model.
        String manufacturer = Build.MANUFACTURER;
        String model        = Build.MODEL;
        String deviceCode   = Build.DEVICE;
        AppLogger.i(TAG, "device model: " + model + " (code=" + deviceCode + ")");
        return model;
    }

    @Override
    public void onBackPressed() {
        // Kiosk: send the task to the background instead of closing the activity.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Apply the stored orientation before super.onCreate so the first
        // frame honours it.
        OrientationHelper.apply(this);
        super.onCreate(savedInstanceState);
        MultiDex.install(getApplicationContext());
        AppLogger.init(getApplicationContext());

        // Log the WebView version once.
        WebViewInfo.logOnce(getApplicationContext());

        AppLogger.i(TAG, "MainActivity onCreate");

        // A manual launch clears the operator-exit flag.
        if (OperatorExit.isManualLaunch(getIntent())) {
            OperatorExit.clear(this, "manual launch");
        }

        // Seed the two passcode keys if they do not exist yet.
        seedDefaultPasscodesIfAbsent();

        setContentView(R.layout.activity_main);

        // Log device identity once per cold start
        getDeviceInfo();

        // Check Play Store for a newer app version in a background thread.
        checkPlayStoreVersion();

        // Install the crash handler.
        Thread.setDefaultUncaughtExceptionHandler(
                new MyExceptionHandler(this, getApplicationContext()));

        // Verify if there has been a crash and reload the app
        if (getIntent().getBooleanExtra("crash", false)) {
            Toast.makeText(this, "Resume App.", Toast.LENGTH_SHORT).show();
        }

        // Let RemoteRestart inspect the launch intent.
        RemoteRestart.onMainActivityCreated(getIntent());

        // Wire the overflow menu trigger.
        ImageButton btnMenu = findViewById(R.id.btnMenu);
        if (btnMenu != null) {
            btnMenu.setOnClickListener(v -> handleMenuButtonClick(this, v));
        }

        SecurePrefs.get(this);
        HmacHelper.migrateCodesToSha256(this);

        final SharedPreferences SPref = PreferenceManager.getDefaultSharedPreferences(this);

        String usuari_settings     = SPref.getString("usuari",   "");
        String num_serie_settings  = SPref.getString("num_serie", "");
        // "url_tablet" is the default that marks an unconfigured URL in the start check below.
        String url_service         = SPref.getString("url",       "url_tablet");
        String folder_settings     = SPref.getString("carpeta",   "carpeta");
        // "inicio" is stored as a String; parse it with a fallback to the default.
        int inici_settings;
        try {
            inici_settings = Integer.parseInt(SPref.getString("inicio",
                getString(R.string.pref_default_inicio)));
        } catch (NumberFormatException nfe) {
            inici_settings = Integer.parseInt(getString(R.string.pref_default_inicio));
        }
        // Clamp the delay to 0..3600 seconds.
        if (inici_settings < 0)    inici_settings = 0;
        // Example: "90" gives 90 s, "-5" gives 0 (launch at once) and "7200" gives 3600.
        if (inici_settings > 3600) inici_settings = 3600;
        AppLogger.i(TAG, "Player start delay: " + inici_settings + " s");
        int stop_player_pref = SPref.getInt("pref_stop_player", 0);

        TextView tabletModel = findViewById(R.id.veure_num_serie);
        tabletModel.setText(num_serie_settings);
        TextView versionLine = findViewById(R.id.version);
        if (versionLine != null) versionLine.setText(versionLabel(this));

        // Make the media folder setting an absolute path
        String pathFolder = SPref.getString("folder_settings", "0");

        // A value without "/" is treated as a folder name under the external storage root. For
        // example "media" becomes "<root>/media", and the default "0" becomes "<root>/0".
        if (!pathFolder.contains("/")) {
            SharedPreferences.Editor e = SPref.edit();
            e.putString("folder_settings", Environment.getExternalStorageDirectory() + "/" + pathFolder);
            e.apply();
            e.commit();
        }

        usuari_settings    = SPref.getString("usuari",   "");
        num_serie_settings = SPref.getString("num_serie", "");

        boolean camps_obligatoris_ok = !usuari_settings.isEmpty() && !num_serie_settings.isEmpty();

        // Start the player only with a configured URL and both credentials;
        // otherwise open the pairing screen.
        if (url_service != "url_tablet" && camps_obligatoris_ok) {
            AppLogger.i(TAG, "starting AutoStartUp service");
            ContextCompat.startForegroundService(this, new Intent(this,
                      AutoStartUp.class));

            // Report the device as alive to the server
            estat_web_service(usuari_settings, num_serie_settings, url_service);

            AppLogger.i(TAG, "AutoStartUp.hem_reiniciat=" + AutoStartUp.hem_reiniciat
                    + " restart=" + restart);
            // Drops any earlier pending launch before a new one is scheduled.
            handler.removeCallbacks(counter);

            // After a scheduled restart the player starts after a short
            // fixed delay instead of the configured one.
            boolean comeBack = getIntent() != null
                    && getIntent().getBooleanExtra("valdalor.rds.RESTART_COMEBACK", false);

            if (comeBack) {
                AppLogger.i(TAG, "UI is back after the scheduled restart; starting the player at once");
            }

            // restart is an instance field starting at 1, so the launch is scheduled once per
            // MainActivity instance.
            if (restart == 1)
            {
                // Only launch the media player on the first MainActivity run
                restart = 0;
                AppLogger.i(TAG, "waiting " + inici_settings + "s before launching player");
                handler.removeCallbacks(counter);
                counter = new Runnable() {
                    public void run() {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        // The preference is read again when the launch fires, so a stop set during
                        // the delay is honoured. Any non-zero value launches nothing.
                        int stopPref = prefs.getInt("pref_stop_player", 0);

                        AppLogger.i(TAG, "launching player from MainActivity (stop_player=" + stopPref + ")");

                        // PlayerStart guards against starting a second player.
                        if (stopPref == 0 && PlayerStart.claim("MainActivity")) {
                            startActivityForResult(playerIntent(), RESULT_PLAYER);
                            handler.removeCallbacks(counter);
                        } else if (stopPref == 0 && PlayerStart.alive()
                                && !isFinishing()) {
                            // A player is already running: bring it to the front.
                            try {
                                Intent raise = playerIntent();
                                raise.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(raise);
                                AppLogger.i(TAG, "player already running - brought to front");
                            } catch (Throwable t) {
                                AppLogger.w(TAG, "could not bring the player to front: " + t);
                            }
                        }
                    }
                };

                // Example: a comeback waits 3000 ms, and a 90 s setting waits 90,000 ms. The
                // clamped maximum of 3,600,000 ms still fits in an int.
                int delayMs = comeBack
                        ? (int) COMEBACK_PLAYER_DELAY_MS
                        : inici_settings * 1000;
                handler.postDelayed(counter, delayMs);
            }
        } else {
            handler.removeCallbacks(counter);

            // The launch time is kept in a static field, so it survives across MainActivity
            // instances within the process.
            long nowMs = System.currentTimeMillis();
            // Guard against a double launch of the pairing screen.
            if (PairingRequest.duplicateLaunch(sPairingLaunchAt, nowMs)) {
                AppLogger.i(TAG, "no credentials — pairing screen already opening");
            } else {
                AppLogger.i(TAG, "no credentials — opening QR pairing");
                sPairingLaunchAt = nowMs;
                Intent pairing = new Intent(this, PairingActivity.class);
                startActivity(pairing);
            }
            // Finishes in both cases, so MainActivity does not stay behind the pairing screen.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Tear down onboarding popups before the activity is destroyed.
        OnboardingPrompts.dismissAll();
        // Lets the store lookup thread end once a queued lookup has run.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        final SharedPreferences SPref =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Passcode keys hold SHA-256 hashes.
        SharedPreferences pwdPrefs      = SecurePrefs.get(this);
        final String pwd_settings_pref      = pwdPrefs.getString("contrassenya_settings",    "pref_tablet");
        final String pwd_settingsUser_pref  = pwdPrefs.getString("contraUser_settings", "pref_tablet");

        // Stop the pending player launch
        handler.removeCallbacks(counter);

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            AppLogger.i(TAG, "opening Settings (passcode required)");
            handler.removeCallbacks(counter);
            // The passcode form replaces the main layout inside this same activity.
            setContentView(R.layout.protected_content);

            Button bt = findViewById(R.id.submitbutton);
            bt.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Refuse while locked out, before checking the passcode.
                    PasscodeLockout.LockState pre = PasscodeLockout.peek(MainActivity.this);
                    if (pre.locked) {
                        // Rounds up, so any remaining lockout shows at least 1 minute. For example
                        // 90,000 ms gives 1.5, shown as 2.
                        int minutes = (int) Math.ceil(pre.remainingMs / 60_000.0);
                        Toast.makeText(MainActivity.this,
                                getString(R.string.passcode_locked, minutes),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    TextView tv = MainActivity.this.findViewById(R.id.passwordedittext);
                    // Hash the entered passcode and compare it with the stored hashes.
                    String enteredHash = HmacHelper.sha256(tv.getText().toString());
                    // Constant-time comparison to avoid timing leaks.
                    boolean authRMM = HmacHelper.constantTimeEquals(enteredHash, pwd_settings_pref);
                    boolean authRMMUsser = HmacHelper.constantTimeEquals(enteredHash, pwd_settingsUser_pref);
                    // The admin code is checked first; if both stored hashes are equal, admin
                    // settings open.
                    if (authRMM) {
                        PasscodeLockout.recordSuccess(MainActivity.this);
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        MainActivity.this.startActivityForResult(intent, RESULT_SETTINGS);
                    } else if(authRMMUsser) {
                        PasscodeLockout.recordSuccess(MainActivity.this);
                        Intent intent = new Intent(MainActivity.this, SettingsUser.class);
                        MainActivity.this.startActivityForResult(intent, RESULT_SETTINGS);
                    } else {
                        // A positive return is the lockout time in ms that this failure triggered;
                        // 0 means the operator may try again.
                        long remaining = PasscodeLockout.recordFailure(MainActivity.this);
                        if (remaining > 0) {
                            int minutes = (int) Math.ceil(remaining / 60_000.0);
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.passcode_locked, minutes),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(
                                    MainActivity.this,
                                    getString(R.string.password_incorrect),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // Listener cancel button
            Button btn = findViewById(R.id.cancel_button);
            btn.setOnClickListener(new View.OnClickListener(){
                // If we click on cancel return
                @Override
                public void onClick(View v) {
                    // Cancel starts a fresh MainActivity instead of restoring the layout. Its
                    // onCreate runs with restart 1 and schedules the player again when configured.
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    startActivityForResult(intent, RESULT_SETTINGS);
                }
            });

        } else if (id == R.id.action_gps) {
            // Reset listener to avoid jump to player
            handler.removeCallbacks(counter);
            Intent gpsOptionsIntent = new Intent(
                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(gpsOptionsIntent);
        } else if (id == R.id.action_player) {
            // Reset listener to avoid jump to player
            handler.removeCallbacks(counter);

            startActivityForResult(playerIntent(), RESULT_PLAYER);
        } else if (id == R.id.action_exit) {
            // Operator-triggered exit to the launcher.
            AppLogger.i(TAG, "operator triggered exit to launcher");
            restart = 0;
            // Reset timer to avoid return to player
            handler.removeCallbacks(counter);
            ExitToLauncher.show(this, () -> exitOperatorSession(this));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLogger.i(TAG, "MainActivity onStart, restart=" + restart);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismiss onboarding popups, and finish unless this is a
        // configuration change.
        OnboardingPrompts.dismissAll();
        // Leaving this screen for the player, settings or pairing ends the instance, and coming
        // back runs onCreate again. Rotation keeps it alive.
        if (!isChangingConfigurations()) {
            finish();
        }
    }
}
