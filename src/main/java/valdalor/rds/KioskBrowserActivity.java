package valdalor.rds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KioskBrowserActivity extends Activity {

    private static final String TAG = "KioskBrowser";
    private static final int TAP_ZONE_DP = 120;

    /**
     * The live kiosk WebView while the activity is resumed, and the current activity
     * instance so server orders can reach it.
     */
    private static WeakReference<WebView> sLiveWebView;
    private static WeakReference<KioskBrowserActivity> sInstance;

    /** Returns the live kiosk WebView, or null when none is alive. */
    public static WebView getLiveWebView() {
        return sLiveWebView != null ? sLiveWebView.get() : null;
    }

    /**
     * Entry point for a go_home order from the server: leave whatever is on screen and
     * return to the configured home page.
     *
     * <p>Returns the result verdict (`ok` + detail, or `no_home_url`). No live activity to
     * act on yields null.
     */
    public static String[] goHomeOnServerOrder() {
        KioskBrowserActivity activity = sInstance == null ? null : sInstance.get();
        if (activity == null || activity.gone()) {
            return null;
        }
        return activity.goHomeOnOrder();
    }

    private String[] goHomeOnOrder() {
        if (homeUrl.isEmpty() && !offlineReady()) {
            return new String[]{"no_home_url", "no home page configured"};
        }
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
            hideOverlay();
        }
        clearHistoryAtHome = true;
        lastHomeRoute = null;
        goHome(KioskCollector.Nav.REMOTE_HOME);
        // Report the route actually taken.
        return new String[]{"ok", KioskCommands.goHomeDetail(lastHomeRoute, homeUrl, resumed)};
    }

    static final long WEBVIEW_DESTROY_GRACE_MS = 1500L;
    private static final Handler DESTROY_HANDLER = new Handler(Looper.getMainLooper());

    private WebView webView;
    private LinearLayout overlay;
    private EditText etPassword;
    private Button btnEnter, btnCancel;
    private ImageButton btnBack, btnHome, btnReload;
    private View navBar;
    /** The kiosk's own neutral "connecting" screen, shown while a page fails to load. */
    private View connectingCover;
    private KioskCollector collector;
    private ConnectivityManager.NetworkCallback netCallback;
    private ExecutorService probeExec;
    private int tapCount = 0;
    private long tapStartMs = 0;
    private int tapZonePx;

    private String homeUrl = "";
    private Set<String> whitelist = new HashSet<>();
    private boolean allowSubresources = true;
    private boolean cacheEnabled = true;
    private int cacheMaxMb = 256;
    /** True when the live content is the offline bundle. */
    private boolean showingOffline = false;
    /** Content hash of the bundle we serve, or "" when serving live. */
    private String shownHash = "";
    /** Canonical path of the bundle dir, the only file:// root allowed when offline. */
    private String offlineBaseCanonical = "";
    /** True right after a live home load failed. */
    private boolean homeLoadFailed = false;

    /** True while the panel shows its neutral connecting screen and keeps retrying. */
    private boolean connecting = false;
    /** The page that was supposed to load raised an error during this navigation. */
    private boolean errorThisLoad = false;
    /** A main-frame navigation this app started since that error. */
    private boolean ownNavSinceError = true;
    /** The connecting screen's about:blank document is requested and has not finished yet. */
    private boolean connectingDocPending = false;
    /** Consecutive failed retries while connecting, steering the 10 s -> 60 s scale. */
    private int connectingFailures = 0;
    /** A bundle load is committed and has not run yet. */
    private boolean bundlePending = false;
    /** Generation of the home decision in flight. A superseded async probe must not act. */
    private int homeSeq = 0;
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Retry tick: re-arms itself while the activity is resumed, independent of page
     * callbacks, which are not guaranteed to arrive.
     */
    private final Runnable retryTick = new Runnable() {
        @Override public void run() {
            if (gone()) return;
            try {
                onRetryTick();
            } finally {
                if (resumed) retryHandler.postDelayed(this, retryPeriodMs());
            }
        }
    };

    /** Route chosen by the last goHome decision, reported by goHomeOnOrder. */
    private KioskHomeRoute.Route lastHomeRoute = null;

    // After a remote home action, clear the WebView back/forward history once the
    // home page finishes loading, so Back can't navigate away from home.
    private boolean clearHistoryAtHome = false;

    // True while the RdsAgent bridge is injected by updateBridge.
    private boolean bridgeInjected = false;

    // True when KioskAwakeBridge owns the bridge; updateBridge must then never touch
    // addJavascriptInterface itself.
    private boolean bridgeViaListener = false;

    // ---- Idle return to home -------------------
    //
    // After the configured idle time with no touch/key anywhere in the app, the panel
    // goes back to home.
    private boolean idleEnabled = false;
    private long idleMs = 300000L;
    private boolean resumed = false;

    // Re-applies the nav-bar visibility setting when it changes.
    private final Runnable navBarListener = new Runnable() {
        @Override public void run() {
            runOnUiThread(() -> { if (!gone()) applyNavBarVisibility(); });
        }
    };

    // Re-installs the collector when the interaction capability changes.
    private final Runnable capListener = () -> runOnUiThread(() -> {
        if (collector != null && !gone()) collector.installIfEnabled();
    });

    // Reloads the idle return config when it changes live.
    private final Runnable idleConfigListener = new Runnable() {
        @Override public void run() {
            runOnUiThread(() -> {
                if (gone()) return;
                loadIdleConfig();
                if (resumed) {
                    IdleMonitor.register(idleRedirect);
                    rearmIdleTimer();
                }
                AppLogger.i(TAG, "idle return " + (idleEnabled ? "on, "
                    + (idleMs / 1000) + " s" : "off") + " (live config)");
            });
        }
    };

    private void applyNavBarVisibility() {
        if (navBar == null) return;
        boolean hide = KioskNavBar.isHidden(PreferenceManager.getDefaultSharedPreferences(this));
        int next = hide ? View.GONE : View.VISIBLE;
        if (navBar.getVisibility() == next) return;

        if (hide && navBar.hasFocus() && webView != null) webView.requestFocus();
        navBar.setVisibility(next);
        AppLogger.i(TAG, "navigation bar " + (hide ? "hidden" : "shown") + " (kiosk_hide_nav)");
    }

    private boolean gone() { return isFinishing() || isDestroyed(); }

    // Static forwarders to private members, used by the listener classes.
    static void runIfAlive(KioskBrowserActivity a, Runnable r) { if (!a.gone()) r.run(); }
    static void goHomeFromButton(KioskBrowserActivity a, View v) { a.goHomeFromButton(); }
    static void checkPasscode(KioskBrowserActivity a, View v) { a.checkPasscode(v); }
    static void reloadOrGoHome(KioskBrowserActivity a, View v) { a.reloadPage(); }
    static void hideOverlayOnClick(KioskBrowserActivity a, View v) { a.hideOverlay(); }
    static void goBackOnClick(KioskBrowserActivity a, View v) { a.goBackFromNavBar(); }
    static void goHomeAfterProbe(KioskBrowserActivity a, KioskCollector.Nav nav, boolean reachable) { a.goHomeAfterProbe(nav, reachable); }

    private boolean hasNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) {
            return true;
        }
    }

    private void loadIdleConfig() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        idleEnabled = KioskIdleConfig.enabled(p);
        idleMs = KioskIdleConfig.thresholdMs(p);
    }

    // Hold-awake requests from KioskAwakeBridge: -1 ends the hold, any other value
    // holds the screen awake.
    private void onScreenHoldRequest(long seconds) {
        if (gone()) return;
        if (seconds == -1L) IdleMonitor.releaseLease();
        else IdleMonitor.holdAwakeFor(seconds, "web page");
    }
    private final IdleMonitor.Listener idleRedirect = new IdleMonitor.Listener() {
        @Override public String idleName() { return "kiosk-redirect"; }
        @Override public long idleThresholdMs() { return idleEnabled ? idleMs : 0; }
        @Override public void onIdle() { onIdleTimeout(); }
        @Override public void onInteraction() {}
    };

    // Flushes the collector's current view before the navigation runs; the navigation
    // is dropped if the activity is gone by then.
    private void navigate(KioskCollector.Nav nav, Runnable dispatch) {
        if (collector == null) { dispatch.run(); return; }
        AppLogger.i(TAG, "navigate " + nav + " (view flushed first)");
        collector.flushThen(nav, () -> { if (!gone()) dispatch.run(); });
    }

    private boolean isOnFallback() {
        return showingOffline && KioskHomeRoute.FALLBACK_ONLY.equals(offlinePolicy()) || homeLoadFailed || connecting;
    }

    private void goHome(KioskCollector.Nav nav) {
        goHome(nav, false);
    }

    /** True for URLs of the kiosk's own origin; file: only while the offline bundle is shown. */
    private boolean isOwnOrigin(String url) {
        if (url == null || url.isEmpty()) return false;
        if (url.startsWith("file://")) return showingOffline;
        return KioskAwakeBridge.isOwnHost(url, homeUrl, TRUSTED_SSL_HOSTS);
    }

    // file:// URL of the ready offline bundle's entry page, or "" when none is ready.
    private String bundleEntryUrl() {
        KioskOfflinePackage pkg = currentPackage();
        File entry = pkg.ready()
            ? OfflineWebBundle.localEntry(this, pkg.hash, pkg.entry) : null;
        return entry == null ? "" : Uri.fromFile(entry).toString();
    }

    private boolean isAtHome(String url) {
        if (showingOffline) return KioskHomeRoute.sameDocument(url, bundleEntryUrl());
        return sameUrl(url, homeUrl);
    }

    private String offlinePolicy() {
        return PreferenceManager.getDefaultSharedPreferences(this)
            .getString("kiosk_offline_policy", KioskHomeRoute.FALLBACK_ONLY);
    }

    private boolean offlineReady() { return currentPackage().ready(); }

    private KioskOfflinePackage currentPackage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return KioskOfflinePackage.pick(
            prefs.getBoolean("kiosk_offline_web_enabled", false),
            prefs.getString("kiosk_offline_bundle_hash", ""),
            prefs.getString("kiosk_offline_entry", "index.html"),
            prefs.getString("kiosk_offline_verified_hash", ""),
            prefs.getString("kiosk_offline_verified_entry", ""),
            (hash, entry) -> OfflineWebBundle.isReady(this, hash, entry));
    }

    private void goHome(KioskCollector.Nav nav, boolean reachableAtConnect) {
        final int seq = ++homeSeq;
        String policy = offlinePolicy();
        KioskHomeRoute.Route route = KioskHomeRoute.decide(
            offlineReady(), policy, hasNetwork(), isOnFallback(), reachableAtConnect);
        lastHomeRoute = route;
        // The plain first online load is not logged.
        if (nav != null || route != KioskHomeRoute.Route.ONLINE)
            AppLogger.i(TAG, "home (" + (nav == null ? "first load" : nav)
                + "): " + route);
        switch (route) {
            case ONLINE -> showLive(nav);
            case OFFLINE -> {
                if (!KioskHomeRoute.PREFER_OFFLINE.equals(policy))
                    AppLogger.i(TAG, "fallback_only: no connectivity, serving the offline bundle");
                showBundle(nav);
            }
            case PROBE -> probeThen(seq, reachable -> goHomeAfterProbe(nav, reachable));
            default -> { }
        }
    }

    private void goHomeAfterProbe(KioskCollector.Nav nav, boolean reachable) {
        KioskHomeRoute.Route after =
            KioskHomeRoute.afterProbe(reachable, offlineReady(), offlinePolicy());
        AppLogger.i(TAG, "home probe: "
            + (reachable ? "reachable" : "unreachable") + " -> " + after);
        if (after == KioskHomeRoute.Route.ONLINE) showLive(nav);
        else if (after == KioskHomeRoute.Route.OFFLINE) showBundle(nav);
    }

    // Leaves the fallback for the live home once the home host answers a retry probe.
    private void retryOnlineIfReachable(final boolean reachable) {
        if (reachable && isOnFallback() && KioskConnecting.retryDue(resumed, connecting, true,
                IdleMonitor.idleForMs(), idleEnabled ? idleMs : 0L)) {
            AppLogger.i(TAG, "online retry: live host answers, leaving the fallback");
            goHome(KioskCollector.Nav.ONLINE_RETRY, true);
        }
    }

    /** Periodic retry: probes home when a retry is due and a network is up. */
    private void onRetryTick() {
        long threshold = idleEnabled ? idleMs : 0;
        if (!KioskConnecting.retryDue(resumed, connecting, isOnFallback(),
                IdleMonitor.idleForMs(), threshold)) return;
        if (!hasNetwork()) return;
        probeThen(++homeSeq, this::retryOnlineIfReachable);
    }

    private static final String BLANK_DOC = "about:blank";

    private void showBundle(KioskCollector.Nav nav) {
        // Bumping the generation stops an in-flight probe from overriding this load.
        homeSeq++;
        bundlePending = true;
        go(nav, this::loadOfflineBundle);
    }

    private void showLive(KioskCollector.Nav nav) {
        homeSeq++;
        if (homeUrl.isEmpty()) return;
        go(nav, this::loadOnlineHomeNow);
    }

    // The first load runs directly; later navigations go through the collector flush.
    private void go(KioskCollector.Nav nav, Runnable dispatch) {
        if (nav == null) dispatch.run(); else navigate(nav, dispatch);
    }

    private void releaseWebView() {
        WebView wv = webView;
        if (wv == null) return;
        try {
            if (getLiveWebView() == wv) sLiveWebView = null;

            KioskMedia.pause(wv, TAG);
            wv.stopLoading();
            ViewParent p = wv.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(wv);
        } catch (Throwable t) {
            AppLogger.w(TAG, "WebView detach failed: " + t.getMessage());
        }
        // The detached WebView is destroyed after a grace period.
        DESTROY_HANDLER.postDelayed(() -> {
            try {
                wv.destroy();
                AppLogger.i(TAG, "previous kiosk WebView destroyed");
            } catch (Throwable t) {
                AppLogger.w(TAG, "WebView destroy failed: " + t.getMessage());
            }
        }, WEBVIEW_DESTROY_GRACE_MS);
    }

    /**
     * Probe the configured home URL off the UI thread (5 s timeout), then hand the verdict
     * back on the UI thread unless the activity is gone or a newer home decision took over.
     * An empty home URL counts as unreachable.
     */
    private void probeThen(final int seq, final ProbeResult done) {
        final String target = homeUrl;
        if (target.isEmpty()) { done.on(false); return; }
        try {
            if (probeExec == null) probeExec = Executors.newSingleThreadExecutor();
            probeExec.execute(() -> {
                boolean reachable = KioskHomeRoute.probe(target, KioskHomeRoute.PROBE_TIMEOUT_MS);
                runOnUiThread(() -> {
                    if (!gone() && seq == homeSeq) done.on(reachable);
                });
            });
        } catch (Throwable t) {
            AppLogger.w(TAG, "home probe not started: " + t.getMessage());
        }
    }

    /**
     * Load the local bundle file. The bundle's canonical base dir is recorded first so
     * isAllowed can confine file:// loads to it.
     */
    private void loadOfflineBundle() {
        bundlePending = false;
        KioskOfflinePackage pkg = currentPackage();
        File entry = pkg.ready()
            ? OfflineWebBundle.localEntry(this, pkg.hash, pkg.entry) : null;
        if (entry == null) {
            AppLogger.w(TAG, "offline bundle no longer on disk, not switching");
            if (!showingOffline) homeLoadFailed = true;
            return;
        }
        try {
            offlineBaseCanonical = OfflineWebBundle.bundleDir(this, pkg.hash)
                .getCanonicalPath() + File.separator;
        } catch (Exception e) {
            offlineBaseCanonical = "";
        }
        showingOffline = true;
        homeLoadFailed = false;
        shownHash = pkg.hash;
        if (collector != null)
            collector.setLocalPackage(offlineBaseCanonical, LocalPdfContent.readKey(entry));
        webView.getSettings().setAllowFileAccess(true);
        AppLogger.i(TAG, "Serving offline bundle " + pkg.hash
            + (pkg.previous ? " (the configured one is not verified yet)" : ""));
        noteOwnNavigation();
        webView.loadUrl(Uri.fromFile(entry).toString());
    }

    /**
     * Load the live home URL, or the bundled no-page card when KioskHome.showsNoPageCard
     * says so.
     */
    private void loadOnlineHomeNow() {
        showingOffline = false;
        bundlePending = false;
        offlineBaseCanonical = "";
        shownHash = "";
        homeLoadFailed = false;
        noteOwnNavigation();
        if (KioskHome.showsNoPageCard(homeUrl)) {
            if (collector != null) collector.clearLocalPackage();
            loadNoPageCard();
            return;
        }
        if (collector != null) collector.clearLocalPackage();
        webView.loadUrl(homeUrl);
    }

    private void loadNoPageCard() {
        String html = null;
        try (InputStream in = getAssets().open(KioskHome.NO_PAGE_CARD_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            html = out.toString("UTF-8");
        } catch (Throwable t) {
            AppLogger.w(TAG, "no-page card not available: " + t.getMessage());
        }
        if (html != null) {
            webView.loadDataWithBaseURL(BLANK_DOC, html, "text/html", "utf-8", BLANK_DOC);
        } else {
            webView.loadUrl(BLANK_DOC);
        }
    }

    /** Marks a main-frame navigation started by this app. */
    private void noteOwnNavigation() {
        ownNavSinceError = true;
        connectingDocPending = false;
    }

    private void loadConnectingDoc() {
        try {
            webView.stopLoading();
            webView.loadDataWithBaseURL(KioskConnecting.DOC_URL,
                KioskConnecting.html(getString(R.string.kiosk_connecting)),
                "text/html", "utf-8", null);
        } catch (Throwable t) {
            AppLogger.w(TAG, "connecting screen not loaded: " + t.getMessage());
        }
    }

    // Posted after a main-frame failure: shows the connecting document unless a
    // navigation of our own superseded it meanwhile.
    private void loadConnectingDocIfPending() {
        if (gone() || !connectingDocPending) return;
        loadConnectingDoc();
    }

    // One host per line; scheme and leading "www." are stripped.
    private Set<String> parseWhitelist(String raw) {
        Set<String> set = new HashSet<>();
        if (raw == null || raw.isEmpty()) return set;
        for (String line : raw.split("[\\r\\n]+")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                String host = line.startsWith("http") ? line : "https://" + line;
                String domain = new URL(host).getHost().toLowerCase().replaceAll("^www\\.", "");
                if (!domain.isEmpty()) set.add(domain);
            } catch (Exception e) {
                set.add(line.toLowerCase().replaceAll("^www\\.", ""));
            }
        }
        return set;
    }

    private boolean isAllowed(String url) {
        if (url == null) return false;
        // Always allow about: javascript: data: blob:
        if (url.startsWith("about:") || url.startsWith("javascript:")
            || url.startsWith("data:") || url.startsWith("blob:")) return true;
        // file:// only inside the offline bundle dir while the bundle is shown.
        if (url.startsWith("file://")) {
            if (!showingOffline || offlineBaseCanonical.isEmpty()) return false;
            try {
                return new File(Uri.parse(url).getPath()).getCanonicalPath()
                    .startsWith(offlineBaseCanonical);
            } catch (Exception ignored) {
                return false;
            }
        }
        if (whitelist.isEmpty()) {
            // No whitelist: after stripping www, host must be the home host OR a subdomain of it
            try {
                URL homeUri = new URL(homeUrl);
                URL reqUri = new URL(url);
                String homeDomain = homeUri.getHost();
                String reqDomain = reqUri.getHost();
                if (homeDomain == null || reqDomain == null) return false;
                String homeNorm = homeDomain.toLowerCase(Locale.US).replaceAll("^www\\.", "");
                String reqNorm = reqDomain.toLowerCase(Locale.US).replaceAll("^www\\.", "");
                return reqNorm.equals(homeNorm) || reqNorm.endsWith("." + homeNorm);
            } catch (Exception e) {
                return false;
            }
        }
        // Whitelist active: extract domain from URL and check with suffix
        try {
            String host = new URL(url).getHost();
            if (host == null) return false;
            String norm = host.toLowerCase(Locale.US).replaceAll("^www\\.", "");
            for (String allowed : whitelist) {
                if (norm.equals(allowed) || norm.endsWith("." + allowed)) return true;
            }
            return false;
        } catch (Exception e) {
            AppLogger.w(TAG, "Whitelist parse failed for: " + url);
            return false;
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(PanelLang.wrap(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PlayerStart.created();
        sInstance = new WeakReference<>(this);
        OrientationHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk_browser);
        new Handler(getMainLooper()).postDelayed(
            new Runnable() { public void run() { LicenseGuard.checkAndAlert(KioskBrowserActivity.this); } }, 2000);

        tapZonePx = (int)(TAP_ZONE_DP * getResources().getDisplayMetrics().density);

        webView = findViewById(R.id.kioskWebView);
        overlay = findViewById(R.id.kioskOverlay);
        etPassword = findViewById(R.id.kioskPassword);
        btnEnter = findViewById(R.id.kioskBtnEnter);
        btnCancel = findViewById(R.id.kioskBtnCancel);
        btnBack = findViewById(R.id.kioskBtnBack);
        btnHome = findViewById(R.id.kioskBtnHome);
        btnReload = findViewById(R.id.kioskBtnReload);
        navBar = findViewById(R.id.kioskNavBar);
        connectingCover = findViewById(R.id.kioskConnecting);

        // Load kiosk config
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        homeUrl = KioskHome.resolve(prefs.getString("kiosk_home_url", ""),
            prefs.getBoolean("kiosk_remotely_managed", false));
        whitelist = parseWhitelist(prefs.getString("kiosk_whitelist", ""));
        allowSubresources = prefs.getBoolean("kiosk_allow_subresources", true);
        cacheEnabled = prefs.getBoolean("kiosk_cache_enabled", true);
        cacheMaxMb = prefs.getInt("kiosk_cache_max_mb", 256);
        loadIdleConfig();

        setupWebView();

        // KioskAwakeBridge may own the RdsAgent bridge; otherwise updateBridge toggles it.
        bridgeViaListener = KioskAwakeBridge.install(
            webView, homeUrl, TRUSTED_SSL_HOSTS, this::onScreenHoldRequest, TAG);
        KioskMedia.installFrames(webView, TAG);

        collector = new KioskCollector(this, webView);
        collector.installIfEnabled();

        InteractionV2.setCapabilityListener(capListener);

        setupNavBar();
        applyNavBarVisibility();
        KioskNavBar.setListener(navBarListener);

        KioskIdleConfig.setListener(idleConfigListener);

        setupOverlay();
        setImmersive();

        // Load home URL
        goHome(null);
        rearmIdleTimer();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setCacheMode(cacheEnabled ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        enforceCacheCap();
        // File access only when an offline bundle is ready; it is served via file://.
        s.setAllowFileAccess(offlineReady());
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setGeolocationEnabled(false);
        s.setSaveFormData(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportMultipleWindows(true);             // enables onCreateWindow for intercept
        s.setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                if (collector != null) collector.onUrlChanged(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                updateBridge(url);
                onMainFrameStarted();
                if (collector != null) collector.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After a remote go_home, clear the back history once home is reached.
                if (clearHistoryAtHome && isAtHome(url)) {
                    clearHistoryAtHome = false;
                    view.clearHistory();
                    AppLogger.i(TAG, "go_home: history cleared at home");
                }
                rearmIdleTimer();  // page finished loading: start the idle countdown
                onMainFrameFinished(url);
                if (collector != null) collector.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                AppLogger.e(TAG, "Page error " + errorCode + ": " + failingUrl);
                // A failed home (live or bundle) may switch to the other one.
                onHomeLoadFailed(failingUrl, "error " + errorCode);
                onMainFrameFailed();
            }

            // Main-frame HTTP failure statuses count as a failed home load.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse response) {
                if (request == null || response == null || !request.isForMainFrame()) return;
                int status = response.getStatusCode();
                if (!KioskHomeRoute.isFailingStatus(status)) return;
                String url = request.getUrl() == null ? "" : request.getUrl().toString();
                AppLogger.e(TAG, "Page HTTP " + status + ": " + url);
                onHomeLoadFailed(url, "HTTP " + status);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A TLS error is cancelled on every host, the kiosk's own included.
                AppLogger.e(TAG, "SSL error: " + error.getPrimaryError() + " on " + error.getUrl());
                handler.cancel();
                // A bad certificate on home is as fatal as an unreachable one.
                onHomeLoadFailed(error.getUrl(), "SSL " + error.getPrimaryError());
                if (sameUrl(error.getUrl(), homeUrl)) onMainFrameFailed();
            }

            // Blocks disallowed requests: main frames always, subresources only when
            // they are not allowed wholesale.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                boolean intercept = !allowSubresources || request.isForMainFrame();
                if (intercept) {
                    String url = request.getUrl().toString();
                    if (!isAllowed(url)) {
                        AppLogger.w(TAG, (request.isForMainFrame() ? "Blocked main-frame: " : "Blocked subresource: ") + url);
                        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                    }
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (isAllowed(url)) {
                    // A main frame about to leave the view flushes it first.
                    if (collector != null && request.isForMainFrame())
                        collector.flushNow(KioskCollector.Nav.LINK);
                    if (request.isForMainFrame()) noteOwnNavigation();
                    return false; // let WebView handle
                }
                AppLogger.w(TAG, "Blocked navigation: " + url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Kiosk content never opens new windows; only the target is logged.
                AppLogger.w(TAG, "Blocked new window from kiosk content"
                    + (isUserGesture ? " (tap)" : "") + ": " + popupTarget(view));
                return false;
            }
        });
    }

    private static long dirSize(File file) {
        long total = 0L;
        if (file != null && file.exists()) {
            if (file.isFile()) return file.length();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) total += dirSize(child);
            }
        }
        return total;
    }

    // Clears the WebView cache when the app cache dir exceeds the configured cap.
    private void enforceCacheCap() {
        if (!cacheEnabled || cacheMaxMb <= 0) return;
        try {
            long size = dirSize(getCacheDir());
            if (size > cacheMaxMb * 1048576L) {
                webView.clearCache(true);
                AppLogger.i("KIOSK", "cache cap exceeded (" + size / 1048576L + "MB > "
                    + cacheMaxMb + "MB) \u2014 cleared");
            }
        } catch (Throwable t) {
            AppLogger.w("KIOSK", "cache cap check failed: " + t.getMessage());
        }
    }

    private static String popupTarget(WebView view) {
        try {
            WebView.HitTestResult hit = view.getHitTestResult();
            return logTarget(hit == null ? null : hit.getExtra());
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * The URL for the activity's own log lines: scheme, host and path survive, the query
     * string and the fragment are cut, and the result is capped at 160 characters.
     */
    public static String logTarget(String raw) {
        if (raw == null || raw.isEmpty()) return "?";
        try {
            URI u = new URI(raw);
            if (u.getScheme() == null || u.getHost() == null) return "?";
            String path = u.getRawPath() == null ? "" : u.getRawPath();
            String base = u.getScheme() + "://" + u.getHost() + path;
            return base.length() > 160 ? base.substring(0, 160) + "..." : base;
        } catch (Exception e) {
            return "?";
        }
    }

    private void updateBridge(String url) {
        // KioskAwakeBridge owns the bridge: never add/remove it here.
        if (bridgeViaListener) return;
        boolean want = isOwnOrigin(url);
        if (want == bridgeInjected) return;
        try {
            if (want) webView.addJavascriptInterface(new HoldAwakeBridge(), "RdsAgent");
            else webView.removeJavascriptInterface("RdsAgent");
            bridgeInjected = want;
        } catch (Throwable t) {
            AppLogger.w(TAG, "hold-awake bridge toggle failed: " + t.getMessage());
        }
    }

    // The RdsAgent page bridge: lets own-origin pages hold the screen awake.
    public final class HoldAwakeBridge {
        @JavascriptInterface
        public void holdScreenAwake(int seconds) {
            IdleMonitor.holdAwakeFor(seconds, "web page");
        }

        @JavascriptInterface
        public void releaseScreenAwake() {
            IdleMonitor.releaseLease();
        }
    }

    private void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
        etPassword.requestFocus();
    }

    private void hideOverlay() {
        // Clear the passcode input and hide the keyboard on every exit.
        if (etPassword != null) {
            etPassword.setText("");
            try {
                android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    IBinder token = etPassword.getWindowToken();
                    if (token == null) token = getWindow().getDecorView().getWindowToken();
                    if (token != null) imm.hideSoftInputFromWindow(token, 0);
                }
            } catch (Throwable ignored) { }
            etPassword.clearFocus();
        }
        overlay.setVisibility(View.GONE);
        setImmersive();
    }

    private void checkPasscode(View ignored) {
        String typed = etPassword.getText() != null ? etPassword.getText().toString() : "";
        // The overlay is cleared before the outcome.
        hideOverlay();
        submitPasscode(this, typed);
    }

    /**
     * Rate-limited by PasscodeLockout: the admin code opens SettingsActivity, the user code
     * SettingsUser. Shared by the player's passcode card.
     */
    static void submitPasscode(Activity a, String typed) {
        PasscodeLockout.LockState st = PasscodeLockout.peek(a);
        if (st.locked) {
            int mins = (int) Math.ceil(st.remainingMs / 60_000.0);
            Toast.makeText(a, a.getString(R.string.passcode_locked, mins), Toast.LENGTH_LONG).show();
            return;
        }
        String entered = HmacHelper.sha256(typed);
        SharedPreferences sp = SecurePrefs.get(a);
        String adminPin = sp.getString("contrassenya_settings", "");
        String userPin = sp.getString("contraUser_settings", "");
        if (HmacHelper.constantTimeEquals(entered, adminPin)) {
            PasscodeLockout.recordSuccess(a);
            // Admin gets the full settings
            Intent intent = new Intent(a, SettingsActivity.class);
            a.startActivity(intent);
        } else if (HmacHelper.constantTimeEquals(entered, userPin)) {
            // User gets the reduced settings
            PasscodeLockout.recordSuccess(a);
            Intent intent = new Intent(a, SettingsUser.class);
            a.startActivity(intent);
        } else {
            long lockMs = PasscodeLockout.recordFailure(a);
            if (lockMs > 0) {
                int mins = (int) Math.ceil(lockMs / 60_000.0);
                Toast.makeText(a, a.getString(R.string.passcode_locked, mins), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(a, a.getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        IdleMonitor.noteInteraction();
        // Taps are recorded only while the passcode overlay is closed.
        if (overlay.getVisibility() != View.VISIBLE) {
            TapLog.record(this, ev, getWindow().getDecorView(), "web");
        }

        // Four taps within 3 s in the top-left corner open the passcode overlay.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && overlay.getVisibility() != View.VISIBLE) {
            float x = ev.getRawX();
            float y = ev.getRawY();
            if (x < tapZonePx && y < tapZonePx) {
                long now = System.currentTimeMillis();
                if (now - tapStartMs > 3000) {
                    tapCount = 1;
                    tapStartMs = now;
                } else {
                    tapCount++;
                }
                if (tapCount >= 4) {
                    tapCount = 0;
                    showOverlay();
                }
                // Don't consume event: let WebView forward the click
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        IdleMonitor.noteInteraction();
        return super.dispatchKeyEvent(event);
    }

    /** Restart the idle-home countdown. */
    private void rearmIdleTimer() {
        IdleMonitor.noteActivityFor(idleRedirect);
    }


    private void onIdleTimeout() {
        // Only redirect when idle mode is enabled and the activity is alive.
        if (!idleEnabled || gone()) return;
        String cur = (webView != null && webView.getUrl() != null) ? webView.getUrl() : "";
        if (isAtHome(cur)) { rearmIdleTimer(); return; }  // already at home: nothing to do
        AppLogger.i("KIOSK", "Idle redirect: " + cur + " -> " + homeUrl);
        goHome(KioskCollector.Nav.IDLE_REDIRECT);
        rearmIdleTimer();
    }

    private void setupOverlay() {
        btnCancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { hideOverlay(); } });
        btnEnter.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { checkPasscode(null); } });
    }

    private void setupNavBar() {
        btnBack.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goBackFromNavBar(); } });
        btnHome.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goHomeFromButton(); } });
        btnReload.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { reloadPage(); } });
    }

    private void goBackFromNavBar() {
        if (!webView.canGoBack()) return;
        navigate(KioskCollector.Nav.BACK, new Runnable() {
            public void run() { noteOwnNavigation(); webView.goBack(); } });
    }

    private void goHomeFromButton() {
        goHome(KioskCollector.Nav.HOME_BUTTON);
    }

    private void reloadPage() {
        // At home or on a fallback, reload means going home.
        String cur = webView.getUrl() == null ? "" : webView.getUrl();
        if (isAtHome(cur) || isOnFallback()) {
            goHome(KioskCollector.Nav.RELOAD);
            return;
        }
        navigate(KioskCollector.Nav.RELOAD, new Runnable() {
            public void run() { noteOwnNavigation(); webView.reload(); } });
    }

    @Override
    public void onBackPressed() {
        if (overlay.getVisibility() == View.VISIBLE) {
            hideOverlay();
            return;
        }
        if (webView.canGoBack()) {
            navigate(KioskCollector.Nav.BACK, new Runnable() {
                public void run() { noteOwnNavigation(); webView.goBack(); } });
            return;
        }
        // Nothing left behind: TV opens the passcode overlay, otherwise go home.
        if (TvSupport.isTv(this)) {
            showOverlay();
            return;
        }
        goHome(KioskCollector.Nav.HOME_BUTTON);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (overlay.getVisibility() != View.VISIBLE) showOverlay();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) setImmersive();
    }

    private void setImmersive() {
        setImmersive(getWindow());
    }

    /** Shared by the player. */
    static void setImmersive(Window window) {
        // Immersive sticky fullscreen, hiding status and navigation bars.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        try {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } catch (Throwable ignored) { }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.setActivity("KioskBrowserActivity");
        AppState.setMode("web");
        LockTaskHelper.startIfEnabled(this);
        ScreenshotCapture.setActive(this);
        ScreenshotConsent.onPlayerResumed(this);
        sLiveWebView = new WeakReference<>(webView);
        KioskMedia.resume(webView, TAG);
        loadIdleConfig();
        resumed = true;
        IdleMonitor.register(idleRedirect);
        rearmIdleTimer();
        applyNavBarVisibility();
        IdleDim.onSurfaceResumed(this, "kiosk");
        if (collector != null) collector.onResume();
        retryHandler.removeCallbacks(retryTick);
        retryHandler.postDelayed(retryTick, retryPeriodMs());
        registerNetworkWatch();
        SyncBadge.attach(this);
    }

    @Override
    public void onPause() {
        SyncBadge.detach(this);
        ScreenshotCapture.clearActive(this);
        if (getLiveWebView() == webView) sLiveWebView = null;
        IdleDim.onSurfacePaused(this);
        resumed = false;
        retryHandler.removeCallbacks(retryTick);
        unregisterNetworkWatch();
        IdleMonitor.unregister(idleRedirect);
        if (collector != null) collector.onPause();
        KioskMedia.pause(webView, TAG);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        PlayerStart.destroyed();
        if (sInstance != null && sInstance.get() == this) sInstance = null;
        InteractionV2.clearCapabilityListener(capListener);
        KioskNavBar.clearListener(navBarListener);
        KioskIdleConfig.clearListener(idleConfigListener);
        retryHandler.removeCallbacks(retryTick);
        unregisterNetworkWatch();
        if (probeExec != null) {
            try {
                probeExec.shutdownNow();
            } catch (Throwable ignored) { }
            probeExec = null;
        }
        if (collector != null) collector.onDestroy();
        releaseWebView();
        super.onDestroy();
    }

    // A network coming up while connecting retries the page soon.
    private void registerNetworkWatch() {
        try {
            if (netCallback != null) return;
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    retryHandler.post(() -> onNetworkUp());
                }
            };
            cm.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
            netCallback = callback;
        } catch (Throwable t) {
            AppLogger.w(TAG, "network watch not registered: " + t.getMessage());
        }
    }

    private void unregisterNetworkWatch() {
        ConnectivityManager.NetworkCallback callback = netCallback;
        netCallback = null;
        if (callback == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(callback);
        } catch (Throwable ignored) { }
    }

    private void onHomeLoadFailed(String url, String reason) {
        if (showingOffline && url != null && url.startsWith("file:")) {
            onBundleLoadFailed(reason);
            return;
        }
        if (sameUrl(url, homeUrl)) {
            if (KioskHomeRoute.fallBackOnError(offlineReady(), offlinePolicy(), true,
                    showingOffline || bundlePending)) {
                AppLogger.w(TAG, "Live load failed (" + reason + ") \u2014 switching to offline bundle");
                showBundle(KioskCollector.Nav.OFFLINE_SWITCH);
                return;
            }
            if (!showingOffline) homeLoadFailed = true;
        }
    }

    private void onBundleLoadFailed(String reason) {
        KioskOfflinePackage pkg = currentPackage();
        if (!bundlePending && KioskOfflinePackage.retryAfterBundleError(shownHash, pkg)) {
            AppLogger.w(TAG, "offline bundle " + shownHash + " failed (" + reason
                + ") \u2014 switching to " + pkg.hash);
            showBundle(KioskCollector.Nav.OFFLINE_SWITCH);
            return;
        }
        AppLogger.w(TAG, "offline bundle " + shownHash + " failed (" + reason + "), no other package");
    }

    // ---- The kiosk's connecting cover ----------

    private boolean coverUp() {
        return connectingCover != null && connectingCover.getVisibility() == View.VISIBLE;
    }

    private void showCover(boolean up) {
        if (connectingCover == null) return;
        int v = up ? View.VISIBLE : View.GONE;
        if (connectingCover.getVisibility() != v) connectingCover.setVisibility(v);
    }

    // A finished main frame may release the cover and end a connecting episode,
    // as KioskConnecting decides from our own blank document, a file: load and the
    // error state of this load.
    private void onMainFrameFinished(String url) {
        try {
        boolean ourBlank = connectingDocPending && url != null && url.startsWith(BLANK_DOC);
        if (ourBlank) connectingDocPending = false;
        boolean operatorLoad = url != null && url.startsWith("file:");
        if (coverUp() && KioskConnecting.releasesCover(ourBlank, operatorLoad, errorThisLoad, ownNavSinceError))
            showCover(false);
        if (connecting && KioskConnecting.endsConnecting(ourBlank, errorThisLoad, ownNavSinceError)) {
            connecting = false;
            connectingFailures = 0;
            AppLogger.i(TAG, "page loaded: neutral connecting screen gone");
            // The page is up: reset the retry cadence.
            rescheduleRetry(retryPeriodMs());
        }
        } catch (Throwable t) { AppLogger.w(TAG, "connecting screen: " + t.getMessage()); }
    }

    // Every navigation starts without an error.
    private void onMainFrameStarted() {
        errorThisLoad = false;
    }

    // Connectivity came back while connecting: retry soon instead of at the next tick.
    private void onNetworkUp() {
        if (gone() || !resumed || !connecting) return;
        AppLogger.i(TAG, "network up: retrying the page in 2 s");
        connectingFailures = 0;  // fresh 10 s scale
        rescheduleRetry(KioskConnecting.NETWORK_SETTLE_MS);
    }

    // Replaces the pending retry tick; only posted while resumed.
    private void rescheduleRetry(long inMs) {
        retryHandler.removeCallbacks(retryTick);
        if (resumed) retryHandler.postDelayed(retryTick, inMs);
    }

    // While connecting: 10 s, doubling per failed retry, capped at 60 s.
    private long retryPeriodMs() {
        if (!connecting) return KioskConnecting.retryEveryMs(false);
        return Math.min(KioskHomeRoute.RETRY_EVERY_MS,
                KioskConnecting.RETRY_MS << Math.min(connectingFailures, 3));
    }

    // A main-frame failure shows the connecting cover and starts or continues the
    // connecting episode with its retries.
    private void onMainFrameFailed() {
        try {
            errorThisLoad = true;
            ownNavSinceError = false;
            showCover(true);
            // A committed bundle load is left alone.
            if (bundlePending) return;
            if (connecting) {
                connectingFailures++;
            } else {
                connecting = true;
                connectingFailures = 0;
                AppLogger.i(TAG, "page not available: neutral connecting screen up, retrying every 10 s and when a network comes up");
            }
            connectingDocPending = true;
            retryHandler.post(this::loadConnectingDocIfPending);
            rescheduleRetry(retryPeriodMs());
        } catch (Throwable t) {
            AppLogger.w(TAG, "connecting screen: " + t.getMessage());
        }
    }

    /** Receives whether the home URL answered the probe. */
    public interface ProbeResult { void on(boolean reachable); }

    // URL comparison that treats https://example.com and https://www.example.com/
    // as the same.
    private static boolean sameUrl(String a, String b) {
        if (a == null) a = ""; if (b == null) b = "";
        try {
            URI ua = new URI(a), ub = new URI(b);
            String ha = ua.getHost() == null ? "" : ua.getHost().toLowerCase().replaceFirst("^www\\.", "");
            String hb = ub.getHost() == null ? "" : ub.getHost().toLowerCase().replaceFirst("^www\\.", "");
            String pa = (ua.getPath() == null || ua.getPath().isEmpty()) ? "/" : ua.getPath();
            String pb = (ub.getPath() == null || ub.getPath().isEmpty()) ? "/" : ub.getPath();
            if (pa.length() > 1 && pa.endsWith("/")) pa = pa.substring(0, pa.length() - 1);
            if (pb.length() > 1 && pb.endsWith("/")) pb = pb.substring(0, pb.length() - 1);
            return ha.equals(hb) && pa.equals(pb);
        } catch (Exception e) {
            return a.equals(b);
        }
    }

    // Hosts (and their subdomains) that count as the kiosk's own.
    private static final String[] TRUSTED_SSL_HOSTS = { "signage-vendor.example" };

    public static boolean isTrustedSslHost(String url) {
        if (url == null) return false;
        String host;
        try { host = new URL(url).getHost(); } catch (Exception e) { return false; }
        if (host == null) return false;
        host = host.toLowerCase();
        for (String h : TRUSTED_SSL_HOSTS) {
            if (host.equals(h) || host.endsWith("." + h)) return true;
        }
        return false;
    }

}
