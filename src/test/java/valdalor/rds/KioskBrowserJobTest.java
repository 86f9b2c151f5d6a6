/*
 * Drives KioskBrowserActivity through Robolectric's activity controller and checks its jobs:
 * loading home and recovering from a failing main frame, the host whitelist, the navigation bar,
 * the idle return, the passcode overlay, media pause and resume, and the interaction collector.
 * setUp points the kiosk at a page of a local TestServer, pins InteractionV2 to capability V1 and
 * turns off IP geolocation; tests that need other preferences write them before start(). Since the
 * WebView renders nothing, tests call its WebViewClient callbacks themselves and read results from
 * the shadow's last loaded URL, evaluated JavaScript and registered interfaces. tearDown undoes
 * the static state: the IdleMonitor lease and the capability.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** The web kiosk's jobs, through KioskBrowserActivity as the app starts it (a WebView here renders nothing:
 *  its client's callbacks are driven as the engine would call them). */
@RunWith(RobolectricTestRunner.class)
public class KioskBrowserJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private String home;
    /**
     * Kept so tearDown can destroy the activity; it stays null in a test that never calls start().
     */
    private ActivityController<KioskBrowserActivity> kiosk;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        home = server.url() + "content/home.html";
        // V1 for every test; the collector test switches to V2 before starting.
        InteractionV2.setCapForTest(InteractionV2.ServerCap.V1);
        InteractionV2.resetRateForTest();
        // commit() writes synchronously, so the values are in place when start() builds the
        // activity.
        prefs().putString("kiosk_home_url", home).putBoolean("ip_geolocation", false).commit();
    }

    @After
    public void tearDown() {
        // Tests that rebuild the kiosk destroy the old one themselves and start() replaces the
        // field, so only the latest activity is torn down here.
        if (kiosk != null) kiosk.pause().stop().destroy();
        // The lease is static, so a screen hold taken through the bridge would otherwise carry
        // into the next test.
        IdleMonitor.releaseLease();
        InteractionV2.setCapForTest(InteractionV2.ServerCap.UNKNOWN);
        server.close();
    }

    private android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private KioskBrowserActivity start() {
        // setup() runs the activity through create, start and resume, so the first load of home
        // has been issued when this returns.
        kiosk = Robolectric.buildActivity(KioskBrowserActivity.class).setup();
        return kiosk.get();
    }

    private WebView web() { return kiosk.get().findViewById(R.id.kioskWebView); }
    /**
     * The client the activity installed; tests call its callbacks in place of the engine.
     */
    private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
    /**
     * Advances the main looper's clock and runs the delayed tasks that fall due, such as retries
     * and idle checks.
     */
    private static void pass(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    // Forgets the shadow's last loadUrl, so the kiosk's own next load of home can be awaited
    // (a retry's probe answer reaches the main thread a moment after the server saw the probe).
    private void forgetLastLoad() { ReflectionHelpers.setField(shadowOf(web()), "lastUrl", null); }

    /**
     * Only the URL and the main-frame flag vary; the other answers are fixed values.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The engine's part of a page load that succeeds. */
    private void loaded(String url) {
        // Records a history entry, then calls the started and finished callbacks in the order the
        // engine would.
        shadowOf(web()).pushEntryToHistory(url);
        client().onPageStarted(web(), url, null);
        client().onPageFinished(web(), url);
    }

    private void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = x;
        at.y = y;
        // One finger down at (x, y): a pointer count of 1 and zeroed state, flags and source, with
        // precision 1. It is dispatched through the activity, so both the idle count and the
        // corner check see it.
        MotionEvent ev = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[] {finger}, new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0, 0, 0);
        kiosk.get().dispatchTouchEvent(ev);
        // Returns the event to the pool once it has been dispatched.
        ev.recycle();
    }

    @Test
    public void homeLoadsAndAFailingMainFrameShowsTheCoverRetriesAndFallsBackToTheBundle() throws Exception {
        start();
        assertEquals(home, shadowOf(web()).getLastLoadedUrl());
        View cover = kiosk.get().findViewById(R.id.kioskConnecting);
        assertEquals(View.GONE, cover.getVisibility());

        // An error whose URL is home, the main frame, starts an episode; cover and connecting
        // document only appear once the posted work runs at pass(0).
        client().onReceivedError(web(), WebViewClient.ERROR_CONNECT, "refused", home);
        // Cleared now so the later await sees the retry's load of home, not the first one.
        forgetLastLoad();
        pass(0);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The connecting document is loaded as data with a base URL and carries the
        // kiosk_connecting text.
        assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.contains(app.getString(R.string.kiosk_connecting)));
        // The connecting document itself lets the cover go: the page shows the same message.
        client().onPageStarted(web(), "about:blank", null);
        client().onPageFinished(web(), "about:blank");
        assertEquals(View.GONE, cover.getVisibility());

        // First retry after 10 s: the home host is probed, then loaded again.
        pass(9_900);
        // At 9.9 s after the error the server has had no request for home.html; 0.2 s later the
        // probe arrives and home is loaded again.
        assertTrue(server.callsWith("home.html").isEmpty());
        pass(200);
        assertTrue(TestServer.await(() -> !server.callsWith("home.html").isEmpty()));
        assertTrue(TestServer.await(() -> home.equals(shadowOf(web()).getLastLoadedUrl())));
        // It fails again: the next retry waits 20 s.
        client().onReceivedError(web(), WebViewClient.ERROR_CONNECT, "refused", home);
        forgetLastLoad();
        // 10.1 s after this error there is still one probe; the second only comes at 20.1 s.
        pass(10_100);
        assertEquals(1, server.callsWith("home.html").size());
        pass(10_000);
        assertTrue(TestServer.await(() -> server.callsWith("home.html").size() == 2));
        assertTrue(TestServer.await(() -> home.equals(shadowOf(web()).getLastLoadedUrl())));
        // The page loads: the episode ends.
        loaded(home);
        assertEquals(View.GONE, cover.getVisibility());

        // With a ready offline bundle under fallback_only, a failing home switches to it.
        kiosk.pause().stop().destroy();
        // The bundle directory is named by the same hash written to kiosk_offline_bundle_hash and
        // holds an index.html.
        File bundle = OfflineWebBundle.bundleDir(app, "abc123");
        assertTrue(bundle.mkdirs());
        Files.write(new File(bundle, "index.html").toPath(), "<p>offline</p>".getBytes(StandardCharsets.UTF_8));
        prefs().putBoolean("kiosk_offline_web_enabled", true).putString("kiosk_offline_bundle_hash", "abc123").commit();
        start();
        assertEquals(home, shadowOf(web()).getLastLoadedUrl());
        // With the bundle ready, the first failure moves to the bundle's index.html file URI at
        // once, without waiting out a retry.
        client().onReceivedError(web(), WebViewClient.ERROR_HOST_LOOKUP, "no host", home);
        pass(0);
        assertEquals(Uri.fromFile(new File(bundle, "index.html")).toString(), shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void onlyTheHomeHostOrTheWhitelistMayLoad() {
        start();
        // false lets a main-frame load proceed and true blocks it: another page on the home host
        // and a name under that host pass, an unrelated host does not.
        assertFalse(client().shouldOverrideUrlLoading(web(), request("http://sub.127.0.0.1/x", true)));
        assertFalse(client().shouldOverrideUrlLoading(web(), request(server.url() + "content/page2.html", true)));
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://elsewhere.example/", true)));
        // Subresources pass wholesale by default; a blocked main frame gets an empty answer.
        assertNull(client().shouldInterceptRequest(web(), request("https://cdn.example/a.js", false)));
        // A non-null response takes the place of the request; null leaves the WebView to fetch it.
        assertNotNull(client().shouldInterceptRequest(web(), request("https://elsewhere.example/", true)));
        // Requests for a new window are refused.
        assertFalse(shadowOf(web()).getWebChromeClient().onCreateWindow(web(), false, true, null));

        kiosk.pause().stop().destroy();
        // Entries are one per line, either a full URL or a bare host; with
        // kiosk_allow_subresources off, subresources are checked against the list too.
        prefs().putString("kiosk_whitelist", "https://www.news.example/\ncdn.example")
                .putBoolean("kiosk_allow_subresources", false).commit();
        start();
        assertFalse(client().shouldOverrideUrlLoading(web(), request("https://m.news.example/today", true)));
        assertTrue(client().shouldOverrideUrlLoading(web(), request(home, true)));
        assertNull(client().shouldInterceptRequest(web(), request("https://cdn.example/a.js", false)));
        // cdn.example, listed bare, passes as a subresource; an unlisted host gets a substitute
        // response.
        assertNotNull(client().shouldInterceptRequest(web(), request("https://tracker.example/t.gif", false)));

        // A certificate error is cancelled, on the kiosk's own host too.
        StringBuilder answer = new StringBuilder();
        // The handler records which of proceed and cancel the client called.
        client().onReceivedSslError(web(), new SslErrorHandler() {
            @Override public void proceed() { answer.append("proceed"); }
            @Override public void cancel() { answer.append("cancel"); }
        }, new SslError(SslError.SSL_EXPIRED, new SslCertificate("kiosk", "kiosk", "", ""),
                "https://signage-vendor.example/"));
        assertEquals("cancel", answer.toString());
    }

    @Test
    public void theNavigationBarGoesBackHomeAndReloadsAndHidesLive() {
        start();
        loaded(home);
        loaded(server.url() + "content/page2.html");
        shadowOf(web()).setCanGoBack(true);
        kiosk.get().findViewById(R.id.kioskBtnBack).performClick();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        kiosk.get().findViewById(R.id.kioskBtnReload).performClick();
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        // Moves away from home so the home button's load of home shows up as the last loaded URL.
        web().loadUrl("about:blank");
        kiosk.get().findViewById(R.id.kioskBtnHome).performClick();
        assertEquals(home, shadowOf(web()).getLastLoadedUrl());

        View bar = kiosk.get().findViewById(R.id.kioskNavBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // true hides the bar and false shows it again; either change only lands once the main
        // looper runs.
        KioskNavBar.apply(PreferenceManager.getDefaultSharedPreferences(app), true);
        pass(0);
        assertEquals(View.GONE, bar.getVisibility());
        KioskNavBar.apply(PreferenceManager.getDefaultSharedPreferences(app), false);
        pass(0);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void idleReturnsHomeUnlessTouchedOrHeldByItsOwnPage() {
        // The redirect is on with 5 s asked for; the timings below show a 30 s minimum applied.
        prefs().putInt("kiosk_idle_redirect", 1).putInt("kiosk_idle_redirect_seconds", 5).commit();
        start();
        String page2 = server.url() + "content/page2.html";
        loaded(page2);
        // Puts page2 in the last loaded URL, so a later load of home can be told apart.
        web().loadUrl(page2);
        // Below the 30 s floor nothing happens; a touch starts the count again.
        pass(20_000);
        touch(600, 400);
        // Now 40 s since the load but only 20 s since the touch, so page2 stays; 10.1 s more
        // crosses 30 s from the touch and home loads.
        pass(20_000);
        assertEquals(page2, shadowOf(web()).getLastLoadedUrl());
        pass(10_100);
        assertEquals(home, shadowOf(web()).getLastLoadedUrl());

        // A page of the home origin holds the screen through RdsAgent; another origin gets no bridge.
        loaded(page2);
        web().loadUrl(page2);
        // The bridge is there because page2 is on the home origin.
        Object bridge = shadowOf(web()).getJavascriptInterface("RdsAgent");
        assertNotNull(bridge);
        ((KioskBrowserActivity.HoldAwakeBridge) bridge).holdScreenAwake(120);
        // The 120 s hold keeps page2 past 60 s; releasing it starts a fresh 30 s count, so home
        // loads after 30.1 s.
        pass(60_000);
        assertEquals(page2, shadowOf(web()).getLastLoadedUrl());
        ((KioskBrowserActivity.HoldAwakeBridge) bridge).releaseScreenAwake();
        pass(30_100);
        assertEquals(home, shadowOf(web()).getLastLoadedUrl());
        // Starting a page on another origin removes the bridge.
        client().onPageStarted(web(), "https://elsewhere.example/", null);
        assertNull(shadowOf(web()).getJavascriptInterface("RdsAgent"));
    }

    @Test
    public void fourCornerTapsOpenThePasscodeWhichLeadsToSettingsOrLocksOut() {
        // Both codes are stored as SHA-256 hex, and entering the plain digits matches them.
        SecurePrefs.get(app).edit().putString("contrassenya_settings", HmacHelper.sha256("4321"))
                .putString("contraUser_settings", HmacHelper.sha256("1111")).commit();
        start();
        View overlay = kiosk.get().findViewById(R.id.kioskOverlay);
        // Three taps at the top-left corner leave the overlay hidden; the fourth opens it.
        for (int i = 0; i < 3; i++) touch(20, 20);
        assertEquals(View.GONE, overlay.getVisibility());
        touch(20, 20);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        enter("4321");
        // The settings code starts SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // MENU opens it too; the user code leads to the user settings.
        kiosk.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        enter("1111");
        assertEquals(SettingsUser.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // MAX_FAILS wrong codes bring up the lockout toast, after which even the right settings
        // code starts nothing.
        for (int i = 0; i < PasscodeLockout.MAX_FAILS; i++) enter("0000");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too many wrong passcodes"));
        enter("4321");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void enter(String code) {
        // Opens the overlay with MENU when it is hidden, so each call works whatever state the
        // previous entry left.
        if (kiosk.get().findViewById(R.id.kioskOverlay).getVisibility() != View.VISIBLE) {
            kiosk.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        }
        ((EditText) kiosk.get().findViewById(R.id.kioskPassword)).setText(code);
        kiosk.get().findViewById(R.id.kioskBtnEnter).performClick();
    }

    @Test
    public void pausingPausesThePageMediaAndResumingReplaysOnlyThat() {
        start();
        kiosk.pause();
        // Pausing runs PAUSE_JS in the page and pauses the WebView; resuming runs RESUME_JS and
        // resumes it.
        assertEquals(KioskMedia.PAUSE_JS, shadowOf(web()).getLastEvaluatedJavascript());
        assertTrue(shadowOf(web()).wasOnPauseCalled());
        kiosk.resume();
        assertEquals(KioskMedia.RESUME_JS, shadowOf(web()).getLastEvaluatedJavascript());
        assertTrue(shadowOf(web()).wasOnResumeCalled());
    }

    @Test
    public void theCollectorAssetIsInjectedAndItsMessagesReachTheTapLog() throws Exception {
        // Set before start() so the activity sees V2 while it builds the page.
        InteractionV2.setCapForTest(InteractionV2.ServerCap.V2);
        start();
        Object bridge = shadowOf(web()).getJavascriptInterface(KioskCollector.OBJ);
        assertNotNull("the bundled collector is loaded", bridge);
        loaded(home);
        // Once a page finishes, the kiosk starts the collector by calling RDSCollector.start in
        // it.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("RDSCollector.start("));

        // The key of normalised home, the c value the page sends for events on home.
        String key = InteractionV2.urlKey(InteractionV2.normaliseUrl(home));
        touch(640, 360);
        // A tap with home's key and relative cx, cy is written; a tap with an unknown url key is
        // not, which leaves two lines with the view below.
        post(bridge, "{\"k\":\"tap\",\"t\":" + System.currentTimeMillis() + ",\"c\":\"" + key + "\",\"cx\":0.5,\"cy\":0.25}");
        post(bridge, "{\"k\":\"tap\",\"t\":" + System.currentTimeMillis() + ",\"c\":\"url:0123456789abcdef\"}");
        // A view's raw URL (here with a query) matches the key of its normalised form, which is stored.
        post(bridge, "{\"k\":\"view\",\"t\":1,\"c\":\"" + key + "\",\"u\":\"" + home
                + "?utm=1\",\"d\":4000,\"a\":3000,\"sd\":0.5,\"sc\":2,\"dh\":2}");
        // The tap log is NDJSON under files/taplog/current.ndjson, one record per line.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "taplog/current.ndjson").toPath()),
                StandardCharsets.UTF_8);
        String[] lines = log.trim().split("\n");
        assertEquals(2, lines.length);
        // The tap keeps its key and is marked m web; the view is stored as _k v with its duration
        // d and without the query.
        assertTrue(lines[0], lines[0].contains("\"c\":\"" + key + "\"") && lines[0].contains("\"m\":\"web\""));
        assertTrue(lines[1], lines[1].contains("\"_k\":\"v\"") && lines[1].contains("\"d\":4000")
                && !lines[1].contains("utm"));
    }

    /**
     * Idling the main looper after each post lets that message's handling finish before the next
     * message or the log read.
     */
    private static void post(Object bridge, String message) {
        ((KioskCollector.Bridge) bridge).postMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
