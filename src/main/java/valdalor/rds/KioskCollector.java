package valdalor.rds;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

/** App side of the content/interaction collector. The bundled collector script (assets/rds/rds-collector.js)
 *  is wrapped and injected into the page, and its messages are checked here before they reach
 *  {@link TapLog} or {@link ContentSnapshot}. */
final class KioskCollector {

    private static final String TAG = "KioskCollector";
    /** Name of the JavaScript object the page posts messages to. */
    static final String OBJ = "RDSAnalytics";
    /** Bundled collector asset and its expected SHA-256. */
    static final String ASSET = "rds/rds-collector.js";
    static final String COLLECTOR_SHA256 = "b5465be7d126651633c14940860dcc18ec63009263cec87bfcc967840cf3be19";
    static final String COLLECTOR_VERSION = "1.1.0";

    // The wrapped script exposes the flush as a non-enumerable, non-writable property on the document;
    // a visibilitychange listener also flushes when the page is hidden.
    static final String FLUSH = "__rdsFlush";
    /** Upper bound on waiting for the page before a before-navigation action runs anyway. */
    static final long FLUSH_TIMEOUT_MS = 800L;
    /** Delay after the page answered, so already posted messages can land before the navigation. */
    static final long FLUSH_SETTLE_MS = 150L;
    /** Calls the page's flush if present; returns 0 when it is missing or throws. */
    static final String FLUSH_JS =
            "(function(){try{return typeof document." + FLUSH + "==='function'" +
                    "?document." + FLUSH + "():0;}catch(e){return 0;}})()";

    private final Activity act;
    private final WebView wv;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String script;
    private boolean installed;
    private boolean resumed;
    private volatile boolean destroyed;
    private boolean viaListener;
    private boolean viaDocStart;
    private ScriptHandler docStart;
    private String currentUrl;
    private boolean currentInside;
    private String localBase = "";
    private String localKey;                      // key of the local copy's PDF, or null
    /** Recently visited normalised URLs, most recent first (at most four). */
    private final java.util.ArrayDeque<String> recent = new java.util.ArrayDeque<>();
    private final Set<String> originKeys = new HashSet<>();
    private String originKeysOrigin;
    private int rejected;
    private long lastRejectLogMs;

    public KioskCollector(Activity act, WebView wv) {
        this.act = act;
        this.wv = wv;
    }

    // -------------------------------------------------------------- injection (API gated)

    /** Installs the message transport and, when supported, the document-start script. A no-op when
     *  interaction analytics are off or the collector is already installed. Never throws. */
    public void installIfEnabled() {
        try {
            if (destroyed) return;
            if (installed) return;
            if (!InteractionV2.collectEnabled(act)) return;
            String asset = loadAsset();
            if (asset == null) return;               // asset missing → content analytics off
            script = wrap(asset);
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.addWebMessageListener(wv, OBJ, Collections.singleton("*"),
                        new WebViewCompat.WebMessageListener() {
                            @Override public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                                                                boolean fromMainFrame, JavaScriptReplyProxy replyProxy) {
                                // Subframe messages are ignored; the rate gate runs before handle
                                // so floods are dropped without being parsed.
                                if (!fromMainFrame || message == null) return;
                                // Rate-limit before parsing.
                                if (!rateOk()) return;
                                handle(message.getData());
                            }
                        });
                viaListener = true;
            } else {
                wv.addJavascriptInterface(new Bridge(this), OBJ);
                viaListener = false;
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                docStart = WebViewCompat.addDocumentStartJavaScript(wv, script, Collections.singleton("*"));
                viaDocStart = true;
            }
            // installed is set only after both registrations returned; a throw above leaves it
            // false.
            installed = true;
            // Merging starts only if onResume already ran; otherwise onResume turns it on once
            // installed.
            if (resumed) TapLog.setMergeActive(act, this, true);
            AppLogger.i(TAG, "collector installed (transport="
                    + (viaListener ? "web-message-listener" : "js-interface")
                    + ", inject=" + (viaDocStart ? "document-start" : "page-events") + ")");
        } catch (Throwable t) {
            try { AppLogger.w(TAG, "collector not installed: " + t); } catch (Throwable ignored) { }
        }
    }

    /** Evaluates the collector in the current page, unless the document-start script already covers it
     *  (with document-start injection, only pages inside the local package are evaluated here). */
    private void evalIfNeeded() {
        // With document-start injection, pages outside the local package are already covered, so
        // only inside pages are evaluated here.
        if (destroyed || !installed || script == null || (viaDocStart && !currentInside)) return;
        try { wv.evaluateJavascript(script, null); } catch (Throwable ignored) { }
    }

    public void onDestroy() {
        destroyed = true;
        try {
            TapLog.setMergeActive(act, this, false);
        } catch (Throwable ignored) { }
    }

    // ------------------------------------------------------------------- lifecycle signals

    /** Main-frame page began loading. */
    public void onPageStarted(String url) {
        try {
            noteUrl(url);
            evalIfNeeded();
        } catch (Throwable t) { /* no-op */ }
    }

    /** Main-frame page finished loading. */
    public void onPageFinished(String url) {
        try {
            noteUrl(url);
            evalIfNeeded();
        } catch (Throwable t) { /* no-op */ }
    }

    /** The main-frame URL changed without a page load callback. */
    public void onUrlChanged(String url) {
        try { noteUrl(url); } catch (Throwable t) { /* no-op */ }
    }

    public void onPause() {
        // Cleared before the flush so a later install does not turn merging back on while paused.
        resumed = false;
        flushNow(Nav.PAUSE);
        try {
            TapLog.setMergeActive(act, this, false);
        } catch (Throwable ignored) { }
    }

    public void onResume() {
        resumed = true;
        try {
            if (installed) TapLog.setMergeActive(act, this, true);
        } catch (Throwable ignored) { }
    }

    /** Sets the local package base and the key of its PDF (null when there is none). */
    public void setLocalPackage(String localBase, String localKey) {
        if (localBase == null) localBase = "";
        this.localBase = localBase;
        this.localKey = localKey;
        // The package base changed, so the inside flag for the current URL is recomputed.
        currentInside = LocalPdfContent.inside(currentUrl, localBase);
        String state = localKey == null ? "off (the package names no PDF)" : localKey;
        try {
            AppLogger.i(TAG, "local copy analytics: " + state);
        } catch (Throwable ignored) { }
    }

    public void clearLocalPackage() {
        localBase = "";
        localKey = null;
        currentInside = false;
    }

    /** Asks the page to flush its collector state; the result is only logged. */
    public void flushNow(Nav reason) {
        if (destroyed || !installed) return;
        AppLogger.i(TAG, "flush " + reason);
        try {
            wv.evaluateJavascript(FLUSH_JS, s -> logFlushRan(reason, s));
        } catch (Throwable ignored) { }
    }

    static void logFlushRan(Nav reason, String s) { AppLogger.i(TAG, "flush " + reason + " ran: " + s); }

    /** Flushes the page, then runs {@code after} exactly once: for before-navigation transitions once the
     *  page answered plus {@link #FLUSH_SETTLE_MS}, or at the latest after {@link #FLUSH_TIMEOUT_MS};
     *  otherwise right after {@link #flushNow}. */
    public void flushThen(Nav reason, Runnable after) {
        final AtomicBoolean done = new AtomicBoolean(false);
        final Runnable dispatch = () -> runOnce(done, after);
        if (destroyed || !installed || flushFor(reason) == Flush.NOW) {
            flushNow(reason);
            dispatch.run();
            return;
        }
        try {
            // Two dispatches are queued and runOnce lets only the first run. If the page answers
            // at 100 ms, after runs at 250 ms. With no answer it runs at 800 ms. If the answer
            // comes at 700 ms, the settle post (850 ms) loses to the timeout.
            wv.evaluateJavascript(FLUSH_JS, s -> main.postDelayed(dispatch, FLUSH_SETTLE_MS));
            main.postDelayed(dispatch, FLUSH_TIMEOUT_MS);
        } catch (Throwable t) {
            // If evaluateJavascript throws, nothing was posted, so after must run here or it would
            // never run.
            dispatch.run();
        }
    }

    /** Runs {@code after} only for the first caller that claims {@code done}. */
    static void runOnce(AtomicBoolean done, Runnable after) {
        // compareAndSet makes the settle post, the timeout post and the direct calls race safely;
        // later callers do nothing.
        if (done.compareAndSet(false, true)) after.run();
    }

    /** Global message rate gate; dropped messages are counted in {@link TapLog}. */
    private boolean rateOk() {
        if (InteractionV2.withinRate(System.currentTimeMillis())) {
            return true;
        }
        TapLog.noteCollectorDropped(act, 1);
        return false;
    }

    /** Counts a rejected message; the count is logged at most once per minute. */
    private void reject() {
        rejected++;
        long now = System.currentTimeMillis();
        // lastRejectLogMs starts at 0, so the first rejection always logs; after that at most one
        // line per 60 s.
        if (now - lastRejectLogMs > 60_000L) {
            lastRejectLogMs = now;
            AppLogger.w(TAG, "collector messages rejected so far: " + rejected);
        }
    }

    /** How the flush is dispatched for a transition: before navigating, or at once. */
    public enum Flush { BEFORE_NAVIGATING, NOW }
    public static Flush flushFor(Nav reason) {
        switch (reason) {
            case RELOAD:
            case BACK:
            case HOME_BUTTON:
            case REMOTE_HOME:
            case IDLE_REDIRECT:
            case OFFLINE_SWITCH:
            case ONLINE_RETRY:
                return Flush.BEFORE_NAVIGATING;
            default:
                return Flush.NOW;
        }
    }

    /** Transitions that trigger a flush. */
    public enum Nav {
        LINK,
        SERVER_HOME,
        RELOAD,
        BACK,
        HOME_BUTTON,
        REMOTE_HOME,
        IDLE_REDIRECT,
        OFFLINE_SWITCH,
        ONLINE_RETRY,
        PAUSE,           // onPause
        HIDDEN,
    }

    /** Records the current URL, whether it lies inside the local package, and the recent-page history. */
    private void noteUrl(String url) {
        // A null URL keeps the previous currentUrl and inside flag, but it is still passed to
        // normaliseUrl.
        if (url != null) {
            currentUrl = url;
            currentInside = LocalPdfContent.inside(url, localBase);
        }
        String n = InteractionV2.normaliseUrl(url);
        if (n != null) {
            // Revisiting a URL moves it to the front instead of duplicating it. With A,B,C,D
            // stored, visiting C gives C,A,B,D, and visiting E gives E,A,B,C, dropping D.
            if (!n.equals(recent.peekFirst())) {
                recent.remove(n);
                recent.addFirst(n);
                while (recent.size() > 4) recent.removeLast();
            }
            // Per-origin keys follow history: only the newest origin keeps its set.
            String o = InteractionV2.originOf(n);
            // A new origin wipes the learned keys, so keys from an earlier site never authorise
            // taps on the next one.
            if (o != null && !o.equals(originKeysOrigin)) {
                originKeysOrigin = o;
                originKeys.clear();
            }
        }
    }

    // ---------------------------------------------------------------- incoming messages

    /** Checks and dispatches one collector message. Never throws. */
    public void handle(String message) {
        try {
            if (!installed || !InteractionV2.collectEnabled(act)) return;
            InteractionV2.Msg m = InteractionV2.parseMessage(message);
            if (m == null) { reject(); return; }

            // Pages whose URL does not normalise are only accepted through the local package check;
            // rejections are counted only while inside the local package.
            String pageUrl = InteractionV2.normaliseUrl(currentUrl);
            boolean webPage = pageUrl != null;
            // A null pageUrl means the current URL does not normalise. Such pages pass only if
            // LocalPdfContent.accept allows the key. Rejections outside the local package are
            // dropped silently, so they never show in the reject count.
            if (!webPage && !LocalPdfContent.accept(currentUrl, currentInside, localKey, m.key)) {
                if (currentInside) reject();
                return;
            }
            boolean pdfKey = m.key.startsWith("pdf:");
            // PDF keys from a web page additionally need a trusted SSL host.
            if (pdfKey && webPage && !KioskBrowserActivity.isTrustedSslHost(pageUrl)) { reject(); return; }
            switch (m.kind) {
                case "tap":
                    // Web keys must belong to a recently visited page or a key learned from its origin.
                    if (!pdfKey && !webKeyAllowed(m.key)) { reject(); return; }
                    TapLog.mergeCollectorTap(act, m.body);
                    return;
                case "view":
                    if (!pdfKey) {
                        String origin = InteractionV2.originOf(InteractionV2.normaliseUrl(
                                m.body.optString("u")));
                        if (origin == null || !originRecent(origin)) { reject(); return; }
                        // Keys are learned only for the origin noteUrl last saw, and the set stops
                        // growing at 64 entries.
                        if (origin.equals(originKeysOrigin) && originKeys.size() < 64) {
                            originKeys.add(m.key);
                        }
                    }
                    if (!InteractionV2.withinViewRate(System.currentTimeMillis())) {
                        TapLog.noteCollectorDropped(act, 1);
                        return;
                    }
                    TapLog.recordView(act, m.body);
                    return;
                case "act":
                    // Acts are accepted for PDF keys only, when enabled, and within their own rate.
                    if (!pdfKey) { reject(); return; }
                    if (!InteractionV2.acceptActs(act)) return;
                    if (!InteractionV2.withinActRate(System.currentTimeMillis())) {
                        TapLog.noteCollectorDropped(act, 1);
                        return;
                    }
                    TapLog.recordAct(act, m.body);
                    return;
                case "snap": {
                    // A web page may only snapshot under its own URL key, and only while the view is attached.
                    String snapKey = (pdfKey || !webPage ? m.key : InteractionV2.urlKey(pageUrl));
                    // For a web page whose URL normalises, snapKey is that page's own URL key, so
                    // any other key is dropped. For pdf: keys or non-normalising pages the
                    // comparison always holds. A null window token means the view is detached, and
                    // capture is skipped.
                    if (m.key.equals(snapKey) && !destroyed && wv.getWindowToken() != null)
                        ContentSnapshot.maybeCapture(act, wv, m.key);
                    return;
                }
                default:
                    reject();
            }
        } catch (Throwable t) {
            try { AppLogger.w(TAG, "collector message not handled: " + t); } catch (Throwable ignored) { }
        }
    }

    /** True when the key belongs to a recently visited page or was learned from the current origin's views. */
    private boolean webKeyAllowed(String urlKey) {
        for (String r : recent) if (urlKey.equals(InteractionV2.urlKey(r))) return true;
        return originKeys.contains(urlKey);
    }

    /** True when a recently visited page has this origin. */
    private boolean originRecent(String origin) {
        for (String r : recent) if (origin.equals(InteractionV2.originOf(r))) return true;
        return false;
    }

    private String loadAsset() {
        try (InputStream in = act.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return new String(out.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            AppLogger.w(TAG, "collector asset missing, content analytics off: " + t);
            return null;
        }
    }

    /** Wraps the bundled asset: a protocol guard, capture of the first pagehide listener, a sink that posts
     *  to {@link #OBJ}, the non-enumerable {@code __rdsFlush} export and a flush on visibilitychange.
     *  Every path is inside try/catch. */
    public static String wrap(String js) {
        // The local var EventTarget is hoisted over the whole wrapper, so inside it the name is
        // undefined until assigned; the real addEventListener must therefore be read via
        // window.EventTarget first. The bundled script's EventTarget.prototype.addEventListener
        // calls then reach the shim, which keeps the first pagehide handler in H and still
        // registers every listener through RA.
        return "(function(){try{\n"
                + "if(!/^(https?|file):$/.test(location.protocol))return;"
                + "var RA=window.EventTarget&&window.EventTarget.prototype.addEventListener;"
                + "if(!RA)return;"
                + "var H=null;var EventTarget={prototype:{addEventListener:function(t,f,c){"
                + "if(t==='pagehide'&&!H)H=f;return RA.call(this,t,f,c);}}};\n"
                + js + "\n"
                + ";var b=window." + OBJ + ";if(!b||typeof b.postMessage!=='function'||typeof RDSCollector==='undefined')return;"
                + "var p=b.postMessage;"
                + "if(!RDSCollector.start({sink:function(s){try{p.call(b,s);}catch(e){}}}))return;"
                + "var F=function(){try{if(H)H();}catch(e){}return 1;};"
                + "try{Object.defineProperty(document,'" + FLUSH + "',"
                + "{value:F,writable:false,configurable:false,enumerable:false});}catch(e){}"
                + "RA.call(document,'visibilitychange',function(){try{if(document.visibilityState==='hidden')F();}catch(e){}},true);"
                + "}catch(e){}})();";
    }

    /** Fallback transport when the web message listener is not supported. */
    public static final class Bridge {
        /**
         * A weak reference, so the bridge object held by the page does not keep the collector
         * alive.
         */
        private final WeakReference<KioskCollector> ref;
        /** Messages are handed to the main looper for handling. */
        private final Handler h = new Handler(Looper.getMainLooper());
        public Bridge(KioskCollector c) { ref = new WeakReference<>(c); }
        @JavascriptInterface
        public void postMessage(final String m) {
            // Never throw into the JS engine.
            try {
                // Oversized or null messages are dropped before the rate gate and so are not
                // counted as dropped.
                if (m == null || m.length() > InteractionV2.MAX_MSG_BYTES) return;
                KioskCollector c = ref.get();
                // JavascriptInterface methods are not called on the main thread; handling is
                // posted to the main looper.
                if (c != null && c.rateOk()) h.post(() -> deliver(m));
            } catch (Throwable t) { /* isolated */ }
        }
        static void forwardMessage(Bridge b, String m) { b.deliver(m); }
        private void deliver(String m) {
            KioskCollector c = ref.get();
            if (c != null) c.handle(m);
        }
    }
}
