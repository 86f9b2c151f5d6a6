package valdalor.rds;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;

import java.util.Map;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;

/**
 * Zero-typing device pairing, driven by polling.
 *
 * Flow:
 *  1. On resume, POST suport/pair/start.php and get a pair_code +
 *     the claim_url, which is rendered as a QR, plus a user code shown under it.
 *  2. Every poll_interval seconds GET suport/pair/poll.php?code=... until the
 *     server says "claimed" (with usr/ref), "expired"/"invalid" (new code) or
 *     "consumed" (leave pairing for the app).
 *  3. On claimed, store usr + ref, then hand off to the normal app.
 *
 * The "Manual setup" button escapes to the settings screens; on a paired
 * device it is behind the settings code.
 *
 * Polling runs only while this activity is active (started/resumed).
 */
public class PairingActivity extends AppCompatActivity {

    private static final String TAG = "PAIRING";

    private ImageView ivQr;
    private TextView tvUserCode, tvStatus;
    private RequestQueue queue;

    /**
     * The handler is bound to the main looper, so poll and start runnables always run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active = false;        // visible + polling

    // session state is static so it survives re-creation of this activity; it is
    // cleared when the code is claimed, expires, is invalid or is consumed
    private static String pairCode, sUserCode, sClaimUrl;
    /**
     * The interval defaults to 5000 ms until a /start reply sets it, and it persists across
     * recreation.
     */
    private static int pollIntervalMs = 5000;
    private static PairingActivity sCurrent;   // the activity that polls
    private static long sStartSentAt;          // when the last /start POST left
    // when the current code was received from the server
    private static long sCodeAt = 0;

    private final Runnable pollRunnable = this::poll;
    private final Runnable startRunnable = this::startPairing;

    // 0 = full layout; any other value uses the compact layout, where the QR is
    // sized to the space measured in fitCompact()
    private int layoutMode = PairingLayout.NORMAL;
    private int compactQrMaxPx = 0;
    // the URL the current QR encodes; null until the first show
    private String claimUrlShown;

    @Override public void onCreate(Bundle savedInstanceState) {
        OrientationHelper.apply(this);
        super.onCreate(savedInstanceState);
        // pick the layout for this window before setContentView
        Configuration c = getResources().getConfiguration();
        layoutMode = PairingLayout.mode(c.screenWidthDp, c.screenHeightDp);
        setContentView(layoutMode == PairingLayout.NORMAL
                ? R.layout.activity_pairing : R.layout.activity_pairing_compact);
        AppLogger.init(getApplicationContext());
        if (layoutMode != PairingLayout.NORMAL) setUpCompact();
        // The newest instance always takes over as the poller and as the target for start
        // responses.
        sCurrent = this;

        ivQr = findViewById(R.id.ivQr);
        tvUserCode = findViewById(R.id.tvUserCode);
        tvStatus = findViewById(R.id.tvPairStatus);
        MaterialButton btnManual = findViewById(R.id.btnManualEntry);
        btnManual.setOnClickListener(this::onManualEntryClicked);

        queue = MySingleton.getInstance(this).getRequestQueue();
        OnboardingPrompts.runOnPairingScreen(this);
    }

    // any key press or touch means a person is at the screen
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only down events count, so one press is not reported twice for its down and up events.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            OnboardingPrompts.onPersonPresent(this);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            OnboardingPrompts.onPersonPresent(this);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override public void onDestroy() {
        // Clear only if this instance is still registered. An older instance destroyed after its
        // replacement was created must not unregister the new one.
        if (sCurrent == this) sCurrent = null;
        super.onDestroy();
    }

    @Override public void onResume() {
        super.onResume();
        active = true;
        // a person may have been seen before this activity existed
        if (OnboardingPrompts.personSeen()) {
            OnboardingPrompts.onPersonPresent(this);
        }
        // drop a code that is no longer usable
        if (pairCode != null
                && !PairingRequest.codeUsable(sCodeAt, System.currentTimeMillis())) {
            clearSession();
        }
        // re-attach to a live session if Android recreated us instead of starting a new one
        if (pairCode != null) showSession();
        // RESUME_POLL resumes polling an existing code and RESUME_START starts a new one. Any
        // other result, such as a start still in flight, does nothing.
        switch (PairingRequest.onResume(pairCode != null,
                PairingRequest.startPending(startInFlight, sStartSentAt, System.currentTimeMillis()))) {
            case PairingRequest.RESUME_POLL: schedule(pollRunnable, pollIntervalMs); break;
            case PairingRequest.RESUME_START: startPairing(); break;
        }
        OnboardingPrompts.onHostResumed(this);
    }

    @Override public void onStart() {
        super.onStart();
        // becoming visible re-enables polling; onStop disables it again
        active = true;
    }

    @Override public void onStop() {
        active = false;
        handler.removeCallbacks(pollRunnable);
        handler.removeCallbacks(startRunnable);
        // leaving the pairing screen closes any open prompt
        OnboardingPrompts.dismissAll();
        super.onStop();
        // pairCode is kept here so the session survives; a stale code is
        // dropped in onResume and a terminal poll status clears it
    }

    // --- start ---------------------------------------------------------------
    // the duplicate-start guard lives in PairingRequest
    private static boolean startInFlight;

    private void startPairing() {
        long now = System.currentTimeMillis();
        // This blocks a second /start while one is already pending, whether it comes from
        // onResume, a retry or a terminal poll status.
        if (PairingRequest.startPending(startInFlight, sStartSentAt, now)) return;
        startInFlight = true;
        sStartSentAt = now;
        // an explicit start supersedes any queued retry
        handler.removeCallbacks(startRunnable);
        setStatus(getString(R.string.pair_status_connecting));
        String url = baseUrl() + "suport/pair/start.php";
        StringRequest r = new StringRequest(Request.Method.POST, url,
                this::onStartResponse,
                error -> onStartFailure(this, error)) {
            @Override public Map<String, String> getParams() {
                // If the display size cannot be read, 0 x 0 is sent.
                int[] res = DisplaySize.read(PairingActivity.this);
                return PairingRequest.startParams(Build.MODEL, Build.VERSION.SDK_INT, BuildConfig.VERSION_NAME, false,
                        PairingActivity.this.getPackageName(),
                        res == null ? 0 : res[0], res == null ? 0 : res[1]);
            }
        };
        queue.add(r);
    }

    private void onStartResponse(String response) {
        // The session is stored in static state even when no activity is live, so the next
        // onResume can show it and resume polling.
        startInFlight = false;
        PairingActivity activity = target();
        try {
            // A missing pair_code or claim_url throws here and takes the 15 s retry path.
            // user_code is optional and falls back to an empty string.
            JSONObject json = new JSONObject(response.trim());
            String code = json.getString("pair_code");
            String claimUrl = json.getString("claim_url");
            pairCode = code;
            sUserCode = json.optString("user_code", "");
            sClaimUrl = claimUrl;
            sCodeAt = System.currentTimeMillis();
            // poll_interval is in seconds and is floored at 1 before conversion. A missing value
            // gives 5000 ms, while 0 or a negative value gives 1000 ms.
            pollIntervalMs = Math.max(1, json.optInt("poll_interval", 5)) * 1000;
            if (activity == null) return;
        } catch (Exception e) {
            AppLogger.e(TAG, "start parse failed: " + e.getMessage());
            // With no live activity nothing is retried, but pairCode stays null, so the next
            // onResume starts a fresh request.
            if (activity == null) return;
            activity.setStatus(getString(R.string.pair_status_error));
            activity.schedule(activity.startRunnable, 15000);
            return;
        }
        activity.showSession();
        AppLogger.i(TAG, "pairing started, polling every " + (pollIntervalMs / 1000) + "s"
                + (!activity.active ? " once this screen is back in front" : ""));
        // If the screen is stopped, polling is not scheduled here; onResume schedules it once the
        // screen is back in front.
        if (activity.active) {
            activity.schedule(activity.pollRunnable, pollIntervalMs);
        }
    }

    // a failed start is retried: after 60s when rate-limited, else after 15s
    private void onStartError(VolleyError error) {
        // The status is 0 when there is no HTTP response at all, as with a timeout or no
        // connection.
        int http = error != null && error.networkResponse != null
                ? error.networkResponse.statusCode : 0;
        if (http == 429) {
            AppLogger.w(TAG, "start rate-limited, backing off 60s");
            setStatus(getString(R.string.pair_status_retry));
            schedule(startRunnable, 60000);
            return;
        }
        String body = "";
        byte[] data = error == null || error.networkResponse == null
                ? null : error.networkResponse.data;
        if (data != null) {
            body = new String(data);
            // The error body is cut to 160 characters to keep the log line bounded.
            if (body.length() > 160) body = body.substring(0, 160);
        }
        AppLogger.w(TAG, "start failed: http=" + http + " " + errMsg(error) + " body=" + body);
        setStatus(getString(R.string.pair_status_error));
        schedule(startRunnable, 15000);
    }

    // --- poll ----------------------------------------------------------------

    private void poll() {
        // Only the instance registered in sCurrent keeps polling. A recreated, older instance lets
        // its queued poll fall through, so at most one poll loop runs.
        if (!active || pairCode == null || sCurrent != this) return;
        String url = baseUrl() + "suport/pair/poll.php?code=" + pairCode;
        StringRequest r = new StringRequest(Request.Method.GET, url,
                this::onPollResponse, this::onPollError);
        queue.add(r);
    }

    // Static forwarders to private members and reply handlers, used by the listener classes.
    static void onStartFailure(PairingActivity a, VolleyError error) {
        // The in-flight flag is reset before any activity check, so a later onResume
        // can start again even when no activity is left to report to.
        startInFlight = false;
        // The request may finish after this instance was recreated, so the error goes
        // to whichever pairing activity is live.
        PairingActivity activity = a.target();
        if (activity == null) return;
        activity.onStartError(error);
    }
    static void handlePollError(PairingActivity a, VolleyError error) { a.onPollError(error); }
    static void callOnStartResponse(PairingActivity a, String response) { a.onStartResponse(response); }
    static void callOnPollResponse(PairingActivity a, String response) { a.onPollResponse(response); }
    static void onManualEntryClicked(PairingActivity a, View v) { a.onManualEntryClicked(v); }
    static void onCodeConfirmed(PairingActivity a, EditText input, android.content.DialogInterface d, int w) { a.checkCode(input.getText().toString()); }

    private void onPollError(VolleyError error) {
        int http = error != null && error.networkResponse != null
                ? error.networkResponse.statusCode : 0;
        if (http == 429) {
            AppLogger.w(TAG, "poll rate-limited, backing off");
            // Rate-limited polls back off to twice the interval, but never less than 15 s. With
            // the default 5000 ms that is 15000 ms; with 10000 ms it is 20000 ms.
            schedule(pollRunnable, Math.max(pollIntervalMs * 2, 15000));
            return;
        }
        schedule(pollRunnable, pollIntervalMs);
    }

    private void onPollResponse(String response) {
        // Responses arriving after onStop are ignored. A poll queued by onPollError also stops in
        // poll(), because active is false.
        if (!active) return;
        JSONObject json;
        String status;
        try {
            json = new JSONObject(response.trim());
            status = json.optString("status", "");
        } catch (Exception e) {
            AppLogger.w(TAG, "poll parse failed, retrying: " + e.getMessage());
            schedule(pollRunnable, pollIntervalMs);
            return;
        }
        switch (status) {
            case "rate_limited":
                // This uses the same back-off as an HTTP 429, for when the server reports the
                // limit in the body instead.
                schedule(pollRunnable, Math.max(pollIntervalMs * 2, 15000));
                return;
            case "expired":
            case "invalid":
                AppLogger.i(TAG, "code " + status + ", restarting pairing");
                // The code is cleared first so startPairing requests a fresh one instead of
                // treating the old session as live.
                clearSession();
                startPairing();
                return;
            case "pending":
                schedule(pollRunnable, pollIntervalMs);
                return;
            case "consumed":
                AppLogger.i(TAG, "code consumed, leaving pairing");
                // Another client has already used the code, so the app is entered without storing
                // any credentials here.
                clearSession();
                goToApp();
                return;
            case "claimed":
                onClaimed(json);
                return;
            default:
                schedule(pollRunnable, pollIntervalMs);
        }
    }

    private void onClaimed(JSONObject json) {
        String ref = json.optString("ref", "");
        String usr = json.optString("usr", "");
        if (ref.isEmpty() || usr.isEmpty()) {
            // drop the session and restart from a fresh /start
            AppLogger.e(TAG, "claimed but ref/usr missing — restarting");
            clearSession();
            startPairing();
            return;
        }
        // Polling stops before the preferences are written, so no further poll fires during the
        // hand-off.
        active = false;
        handler.removeCallbacks(pollRunnable);
        clearSession();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("usuari", usr);
        e.putString("num_serie", ref);
        e.putString("url", baseUrl());
        // defaults so playback has a folder / a running heartbeat out of the box
        // (everything is changeable later in settings).
        if (!prefs.contains("folder_settings"))
            e.putString("folder_settings", Environment.getExternalStorageDirectory() + "/0");
        if (!prefs.contains("sync_playlist")) e.putString("sync_playlist", "1");
        if (!prefs.contains("batec"))         e.putString("batec", "1");
        if (!prefs.contains("inicio"))        e.putString("inicio", "60");
        if (!prefs.contains("inicio_settings")) e.putString("inicio_settings", "5");
        if (!prefs.contains("video_mode"))    e.putString("video_mode", "1");
        if (!prefs.contains("time_image"))    e.putString("time_image", "20");
        if (!prefs.contains("image_fit_screen")) {
            e.putBoolean("image_fit_screen", DisplayDefaults.stretchImages(prefs));
        }
        // store the company id when the server sends one
        String empresa = json.optString("empresa_id", "");
        if (!empresa.isEmpty()) e.putString("empresa", empresa);
        // commit writes synchronously, so usr, ref and url are stored before the service and the
        // next activity read them.
        e.commit();
        // USB signing key, kept in the encrypted prefs when the server sends one
        String usbKey = json.optString("usb_signing_key", "");
        if (!usbKey.isEmpty()) {
            // The key itself goes only to the encrypted prefs; the plain prefs hold just its id,
            // which is "v1" when none is sent.
            SecurePrefs.get(this).edit().putString("usb_signing_key", usbKey).apply();
            prefs.edit().putString("usb_key_id", json.optString("usb_key_id", "v1")).apply();
            AppLogger.i(TAG, "stored USB signing key (" + json.optString("usb_key_id", "v1") + ") from pairing");
        }
        // hand the server's USB key bundle (fields may be empty) to UsbSecurity
        UsbSecurity.applyServerKeys(this,
                json.optString("usb_alg", ""),
                json.optString("usb_public_key", ""),
                json.optString("usb_public_key_id", ""),
                json.has("usb_legacy_hmac_until") && !json.isNull("usb_legacy_hmac_until"),
                json.optLong("usb_legacy_hmac_until", -1L));
        HmacHelper.getOrCreateToken(this);
        AppLogger.i(TAG, "paired: usr=" + usr + " ref=" + ref);
        setStatus(getString(R.string.pair_status_paired));
        goToApp();
    }

    private void goToApp() {
        // Start heartbeat/updates.
        try {
            // A failure to start the service is logged and does not block entering the app.
            ContextCompat.startForegroundService(this,
                    new Intent(this, AutoStartUp.class));
        } catch (Throwable t) {
            AppLogger.w(TAG, "service start failed: " + t);
        }
        // web kiosk mode opens the browser, otherwise the player
        boolean kiosk = "web".equals(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("kiosk_mode", ""));
        Intent next = new Intent(this, kiosk ? KioskBrowserActivity.class : PlayerActivity.class);
        startActivity(next);
        finish();
    }

    // the user code of the live pairing screen, or null when there is none
    public static String liveCode() {
        // This returns null when no pairing activity is registered or no code is live.
        return (sCurrent != null && pairCode != null) ? sUserCode : null;
    }

    // --- helpers -------------------------------------------------------------

    private void setStatus(String s) { if (tvStatus != null) tvStatus.setText(s); }

    private static String errMsg(VolleyError e) {
        if (e == null) return "?";
        if (e.getMessage() != null) return e.getMessage();
        return e.getClass().getSimpleName();
    }

    // --- compact layout ------------------------------------------------------
    // small windows: hide the status bar, lay out QR and text column side by side
    // or stacked, and size everything from the measured space in PairingLayout.
    private void setUpCompact() {
        LinearLayout root = findViewById(R.id.pairRoot);
        LinearLayout textCol = findViewById(R.id.pairTextCol);
        if (root == null || textCol == null) return;
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // mode 1: QR on top with the text column below; otherwise QR left, text right
        boolean stacked = layoutMode == PairingLayout.STACKED;
        root.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Side by side, width 0 with weight 1 lets the text column take whatever width the QR
        // leaves.
        LinearLayout.LayoutParams lp = !stacked
                ? new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                : new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // The gap is 8 dp, but never below 4 px. At density 1.5 that is 12 px; at density 0.4,
        // round(3.2) gives 3, which is raised to 4.
        int gapPx = Math.max(4, Math.round(8f * getResources().getDisplayMetrics().density));
        if (stacked) lp.topMargin = gapPx; else lp.leftMargin = gapPx;
        textCol.setLayoutParams(lp);
        // re-measure on a real resize
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Posting defers measuring until after the layout pass, when getWidth and getHeight
            // hold the new size.
            if (r - l == or - ol && b - t == ob - ot) return;   // pure move, no resize
            v.post(this::fitCompact);
        });
        AppLogger.i(TAG, "compact pairing layout (" + (stacked ? "stacked" : "side by side") + ")");
    }

    private void showSession() {
        String claimUrl = sClaimUrl;
        String user = sUserCode == null ? "" : sUserCode;
        if (claimUrl == null) return;
        // re-render only when the claim URL changes
        if (claimUrl.equals(claimUrlShown)) return;
        try {
            // This is set before rendering so renderCompactQr can see the URL. If rendering
            // throws, the same URL is not retried.
            claimUrlShown = claimUrl;
            if (layoutMode == PairingLayout.NORMAL) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                boolean tv = TvSupport.isTv(this);
                int qr = TvSupport.pairingQrSizePx(tv, dm.widthPixels, dm.heightPixels, dm.density);
                if (tv) {
                    // resize the view before encoding so the QR is drawn at its real size
                    ViewGroup.LayoutParams lp = ivQr.getLayoutParams();
                    // The view is only resized when the size differs, which avoids an extra layout
                    // pass on every show.
                    if (lp != null && lp.width != qr) {
                        lp.width = qr; lp.height = qr; ivQr.setLayoutParams(lp);
                    }
                    tvUserCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 52);
                }
                Bitmap bmp = QrGenerator.encode(claimUrl, qr);
                if (bmp != null) ivQr.setImageBitmap(bmp);
            } else {
                // compact: renderCompactQr does nothing until the first layout pass
                renderCompactQr();
            }
            tvUserCode.setText(user);
            setStatus(getString(R.string.pair_status_waiting));
        } catch (Exception e) {
            AppLogger.e(TAG, "cannot show the pairing code: " + e.getMessage());
        }
    }

    // draws the compact QR at the measured size, refined by the payload's module count
    private void renderCompactQr() {
        if (layoutMode == PairingLayout.NORMAL || ivQr == null) return;
        int qr = compactQrMaxPx;
        if (qr <= 0) return;                     // not measured yet
        if (claimUrlShown != null) {
            // A non-positive refined size falls back to the measured maximum.
            int h = PairingLayout.qrSidePx(qr, QrGenerator.modules(claimUrlShown));
            if (h > 0) qr = h;
        }
        ViewGroup.LayoutParams lp = ivQr.getLayoutParams();
        // The view is sized even before a code exists, so the layout settles at the final QR size.
        if (lp != null && (lp.width != qr || lp.height != qr)) {
            lp.width = qr; lp.height = qr; ivQr.setLayoutParams(lp);
        }
        if (claimUrlShown == null) return;           // size known, no code yet
        Bitmap bmp = QrGenerator.encode(claimUrlShown, qr);
        if (bmp != null) ivQr.setImageBitmap(bmp);
    }

    private void fitCompact() {
        View root = findViewById(R.id.pairRoot);
        if (root == null || isFinishing()) return;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // This is the usable inner size, excluding the root's padding.
        int w = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
        int h = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
        if (w <= 0 || h <= 0) return;            // not measured yet
        // the URL line's length feeds the size computation
        int urlLen = 30;
        TextView tvUrl = findViewById(R.id.tvPairUrl);
        if (tvUrl != null && tvUrl.getText() != null) urlLen = tvUrl.getText().length();
        PairingLayout.Sizes s = PairingLayout.compact(layoutMode, w, h, dm.density, urlLen);
        compactQrMaxPx = s.qrMaxPx;
        tvUserCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, s.codePx);
        if (tvUrl != null) tvUrl.setTextSize(TypedValue.COMPLEX_UNIT_PX, s.urlPx);
        if (tvStatus != null) tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, s.statusPx);
        TextView btnManual = findViewById(R.id.btnManualEntry);
        if (btnManual != null) btnManual.setTextSize(TypedValue.COMPLEX_UNIT_PX, s.statusPx);
        TextView tvTitle = findViewById(R.id.tvPairTitle);
        if (tvTitle != null) {
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, s.titlePx);
            tvTitle.setVisibility(s.showTitle ? View.VISIBLE : View.GONE);
        }
        TextView tvInstr = findViewById(R.id.tvPairInstructions);
        if (tvInstr != null) {
            // Instructions are never smaller than the status text. For example, title 40 px and
            // status 20 px gives max(20, 24) = 24 px.
            tvInstr.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(s.statusPx, s.titlePx * 0.6f));
            tvInstr.setVisibility(s.showInstructions ? View.VISIBLE : View.GONE);
        }
        // The QR is redrawn because the available size may have changed.
        renderCompactQr();
    }

    private void schedule(Runnable r, long delayMs) {
        // Each runnable has at most one pending post, so a new schedule replaces the earlier
        // delay.
        handler.removeCallbacks(r);
        handler.postDelayed(r, delayMs);
    }

    // the live pairing activity to report to: the current one, else this one, else none
    private PairingActivity target() {
        // The registered activity is preferred when it is live, then this one; null means no live
        // pairing screen.
        if (sCurrent != null && !sCurrent.isFinishing() && !sCurrent.isDestroyed()) return sCurrent;
        if (!isFinishing() && !isDestroyed()) return this;
        return null;
    }

    private static void clearSession() {
        // sCodeAt is reset so a missing code is never judged by an old timestamp.
        pairCode = null; sUserCode = null; sClaimUrl = null; sCodeAt = 0;
    }

    // --- manual-entry escape (paired devices, configuration code) ------------

    private void openManualEntry(Class<?> legacy) {
        // stop polling and leave pairing for the chosen settings screen
        active = false;
        handler.removeCallbacks(pollRunnable);
        startActivity(new Intent(this, legacy));
        finish();
    }

    private void onManualEntryClicked(View v) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // A device counts as paired by its stored usuari and num_serie. Only then does manual
        // setup require the settings code.
        if (ManualEntryGate.isPaired(p.getString("usuari", ""), p.getString("num_serie", ""))) {
            askForCode();
            return;
        }
        openManualEntry(SettingsUser.class);
    }

    // asks a paired device for the settings code; repeated failures lock it (PasscodeLockout)
    private void askForCode() {
        PasscodeLockout.LockState lock = PasscodeLockout.peek(this);
        if (lock.locked) {
            // Minutes are rounded up. 61000 ms shows 2, and even 1 ms shows 1.
            int minutes = (int) Math.ceil(lock.remainingMs / 60000.0);
            Toast.makeText(this, getString(R.string.passcode_locked, minutes),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AppLogger.i(TAG, "manual entry on a paired device: asking for a settings code");
        final EditText input = new EditText(this);
        // The password variation masks the typed code.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TvFocus.watch(new AlertDialog.Builder(this)
                .setTitle(R.string.cadena_settings)
                .setView(input)
                .setPositiveButton(R.string.confirm, (dialog, which) -> checkCode(input.getText().toString()))
                .setNegativeButton(R.string.cancelar, null)
                .show());
    }

    private void checkCode(String typed) {
        SharedPreferences p = SecurePrefs.get(this);
        // The typed code is hashed before ManualEntryGate compares it with the stored settings
        // values.
        String candidate = HmacHelper.sha256(typed);
        int target = ManualEntryGate.target(candidate,
                p.getString("contrassenya_settings", ""),
                p.getString("contraUser_settings", ""));
        // ADMIN opens the full settings and USER opens the user settings; any other value counts
        // as a failed attempt.
        if (target == ManualEntryGate.ADMIN) {
            PasscodeLockout.recordSuccess(this);
            openManualEntry(SettingsActivity.class);
        } else if (target == ManualEntryGate.USER) {
            PasscodeLockout.recordSuccess(this);
            openManualEntry(SettingsUser.class);
        } else {
            // A positive return means this failure triggered a lock, and the message shows its
            // length instead of "incorrect".
            long lockedMs = PasscodeLockout.recordFailure(this);
            AppLogger.w(TAG, "manual entry refused: wrong settings code on a paired device");
            Toast.makeText(this,
                    lockedMs > 0
                            ? getString(R.string.passcode_locked,
                                    (int) Math.ceil(lockedMs / 60000.0))
                            : getString(R.string.password_incorrect),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String baseUrl() {
        String u = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("url", "https://player.example/");
        return u.endsWith("/") ? u : u + "/";
    }
}
