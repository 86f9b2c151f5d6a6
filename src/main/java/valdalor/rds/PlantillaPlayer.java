package valdalor.rds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valdalor.rds.PlantillaItems.Item;

final class PlantillaPlayer {

    public interface Surface {
        void post(Runnable task);

        void postDelayed(Runnable task, long delayMs);

        void cancel(Runnable task);

        void cancelAll();

        void setLayerVisible(boolean visible);

        Page open(PlantillaItems.Item item, PlantillaLoad load, PageEvents events);

        void detach();
    }

    public interface Page {
        void setVisible(boolean visible);

        void destroy();
    }

    public interface PageEvents {
        /** The renderer handed us a finished page. */
        void finished();

        /** Loading the page failed with an error. */
        void mainFrameFailed();

        /** The page's renderer died. */
        void rendererGone();

        /** Whether the page is already being thrown away; checked from
         *  request threads. */
        boolean dead();
    }

    public interface Listener {
        void onPlantillaShown(String token, boolean fromCopy);

        /** The item couldn't be shown, with a short reason. */
        void onPlantillaUnavailable(String token, String reason);
    }

    /** A page may take this long to say it's finished. */
    static final long WATCHDOG_MS = 25_000L;

    /** How long every player skips a page whose load came back gone. */
    static final long GONE_BACKOFF_MS = 5 * 60_000L;

    /** How long no WebView is created after one failed to construct. */
    static final long BROKEN_BACKOFF_MS = 5 * 60_000L;

    /** After a reload served from the offline copy, retry the original page
     *  this long later. */
    static final long CACHED_RETRY_MS = 5 * 60_000L;

    /** Rebuild a ready page once it is this old. */
    static final long MAX_AGE_MS = 6 * 60 * 60_000L;

    private static final String TAG = "PLANTILLA";

    /** Most pages kept alive at once; the showing and the wanted one are
     *  never evicted. */
    static final int MAX_LIVE = 2;

    /** url → time until which the page counts as gone, shared by every
     *  player in this process. */
    private static final Map<String, Long> goneUntil = new HashMap<>();

    /** onRenderProcessGone is reported from API 26 on. */
    public static boolean rendererGoneSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void resetForTest() {
        // Both backoffs are static and outlive any single player, so tests must clear them between
        // runs.
        goneUntil.clear();
        WebSurface.webViewBrokenUntil = 0L;
    }

    public final class Slot {
        final Item item;
        final PlantillaLoad load;
        Page page;
        boolean ready;
        /** Ready from the offline copy rather than from the source. */
        boolean fromCopy;
        long readyAt;
        /**
         * Volatile because PageEvents.dead() reads it from WebView request threads while kill()
         * sets it on the main thread.
         */
        volatile boolean dead;

        /** A rebuild started while this slot was showing; kept hidden and
         *  swapped in once it is ready. */
        Slot replacement;
        /** The slot this one is a rebuild of. */
        Slot replaces;

        public Slot(Item item, PlantillaLoad load) {
            this.item = item;
            this.load = load;
        }
    }

    private final Surface surface;
    private final Listener listener;
    private final PlantillaCache cache;
    private final PlantillaLoad.Fetcher fetcher;
    private final PlantillaLoad.Clock clock;

    private final Map<String, Slot> slots = new HashMap<>();
    /** LRU order, least recent first. */
    private final List<String> lru = new ArrayList<>();

    private String showing;
    private String wanted;
    private boolean destroyed;
    private Runnable watchdog;

    public PlantillaPlayer(Surface surface, Listener listener, PlantillaCache cache,
            PlantillaLoad.Fetcher fetcher, PlantillaLoad.Clock clock) {
        this.surface = surface;
        this.listener = listener;
        this.cache = cache;
        this.fetcher = fetcher;
        this.clock = clock;
    }

    private void armWatchdog(final String token) {
        // Only one watchdog is pending at a time; a new show() replaces the timer of the previous
        // one.
        cancelWatchdog();
        watchdog = new Runnable() {
            @Override public void run() {
                // reveal() and unavailable() both clear wanted, so a watchdog that fires after
                // either of them does nothing.
                if (destroyed || !token.equals(wanted)) return;
                /* still not ready: drop the half-loaded page and give up on it */
                Slot cSlot = slots.get(token);
                // A page that became ready but was never revealed is kept alive; only a
                // half-loaded one is torn down.
                if (cSlot != null && !cSlot.ready) {
                    kill(cSlot);
                }
                unavailable(token, "not ready after 25 s");
            }
        };
        surface.postDelayed(watchdog, WATCHDOG_MS);
    }

    /**
     * Mount an invisible page layer right above {@code overlay}. Returns null
     * when that fails, so the app keeps its own design.
     */
    public static PlantillaPlayer attach(Activity act, View overlay, Listener listener) {
        try {
            final ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent == null) return null;
            // The layer intercepts every touch and consumes none, so the parent goes on to offer
            // each event to the views beneath it.
            FrameLayout host = new FrameLayout(act) { /* touches never reach the page */
                @Override public boolean onInterceptTouchEvent(MotionEvent e) { return true; }
                @SuppressLint("ClickableViewAccessibility")
                @Override public boolean onTouchEvent(MotionEvent e) { return false; }
            };
            host.setBackgroundColor(Color.BLACK);
            host.setVisibility(View.INVISIBLE);
            host.setFocusable(false);
            host.setFocusableInTouchMode(false);
            // Index + 1 places the layer directly above overlay in drawing order.
            parent.addView(host, parent.indexOfChild(overlay) + 1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            return new PlantillaPlayer(new WebSurface(act, host), listener,
                    new PlantillaCache(act.getFilesDir()), new PlantillaFetch(),
                    new PlantillaLoad.Clock() { public long now() { return System.currentTimeMillis(); } });
        } catch (Throwable t) {
            AppLogger.w(TAG, "cannot attach the plantilla view: " + t.getClass().getSimpleName());
            return null;
        }
    }

    private void cancelWatchdog() {
        if (watchdog != null) {
            try { surface.cancel(watchdog); } catch (Throwable ignored) { }
            watchdog = null;
        }
    }

    /** Build and start loading one item now, so a later switch is instant. */
    private Slot create(final Item item) {
        final PlantillaLoad load = new PlantillaLoad(item, cache, fetcher, clock);
        final Slot cSlot = new Slot(item, load);
        Page page = null;
        try { page = surface.open(item, load, new PageEvents() {
            // WebView reports these callbacks off the player's own flow. Each one is posted to the
            // surface thread, where all slot and map state is changed.
            @Override public void finished() { surface.post(new Runnable() { @Override public void run() { PlantillaPlayer.this.finished(cSlot); } }); }
            @Override public void mainFrameFailed() { surface.post(new Runnable() { @Override public void run() { dropped(cSlot, "page did not load"); } }); }
            @Override public void rendererGone() { surface.post(new Runnable() { @Override public void run() { PlantillaPlayer.this.rendererGone(cSlot); } }); }
            @Override public boolean dead() { return cSlot.dead; }
        }); } catch (Throwable t) {
            AppLogger.w(TAG, item.label() + ": cannot load: " + t.getClass().getSimpleName());
        }
        if (page == null) {
            cSlot.dead = true;
            load.abandon();
            return null;
        }
        cSlot.page = page;
        return cSlot;
    }

    private void dropped(Slot cSlot, String reason) {
        if (destroyed) return;
        String token = cSlot.item.token();
        /* the map holds the CURRENT slot for a token; `cSlot` can be stale by
         * now (evicted, or already replaced by a re-created one), and it must
         * never decide whether OTHER state gets cleared. Capture both flags
         * against that live entry, then tear down this slot and act on what it
         * actually owned. */
        boolean wasTheShown = slots.get(token) == cSlot && token.equals(showing);
        boolean wasTheAsked = slots.get(token) == cSlot && token.equals(wanted);
        kill(cSlot);
        if (wasTheShown) {
            showing = null;
            try { surface.setLayerVisible(false); } catch (Throwable ignored) { }
        }
        if (wasTheAsked) unavailable(token, reason);
    }

    private void rendererGone(Slot cSlot) {
        dropped(cSlot, "page renderer gone");
    }

    /** Return the live slot for an item, creating it when there is none.
     *
     *  A slot for another page, or one that has aged out, is rebuilt; while
     *  it is showing, the rebuild loads beside it and is swapped in once
     *  ready. */
    private Slot ensure(Item item) {
        String token = item.token();
        Slot cSlot = slots.get(token);
        long now = clock.now();
        if (cSlot != null && !cSlot.dead) {
            boolean staleItem = !samePage(cSlot.item, item);
            // Only ready slots can age. A page still loading is left to the watchdog. A
            // copy-served page is retried after CACHED_RETRY_MS; any ready page is rebuilt after
            // MAX_AGE_MS.
            boolean aged = (cSlot.ready && cSlot.fromCopy
                            && now - cSlot.readyAt > CACHED_RETRY_MS)
                    || (cSlot.ready && now - cSlot.readyAt > MAX_AGE_MS);
            touch(token);
            if (!staleItem && !aged) {
                return cSlot;
            }
            /* Still on screen: build ONE replacement and swap later. */
            if (token.equals(showing)) {
                // At most one rebuild per showing slot. If create() returns null the field stays
                // null, so the next ensure() tries again.
                if (cSlot.replacement == null) {
                    Slot alt = create(item);
                    if (alt != null) {
                        alt.replaces = cSlot;
                        cSlot.replacement = alt;
                    }
                }
                return cSlot;
            }
            // The old slot is removed from the map and lru before the new one is put in under the
            // same token.
            kill(cSlot);
        }
        Slot created = create(item);
        if (created == null) return null;
        slots.put(token, created);
        touch(token);
        evict();
        return created;
    }

    private void evict() {
        /* never drop the page that is up NOR the one being switched to */
        int i = 0;
        // kill() takes a live slot's token out of lru, so index i then already holds the next
        // candidate and is not advanced. Skipped or orphaned entries either advance i or shrink
        // the list, so the loop always ends. Only showing and wanted are spared, so with both set
        // and distinct the map can stay above MAX_LIVE.
        while (slots.size() > MAX_LIVE && i < lru.size()) {
            String token = lru.get(i);
            if (token.equals(showing) || token.equals(wanted)) { i++; continue; }
            Slot cSlot = slots.get(token);
            // A token in lru with no slot behind it is just dropped from the order.
            if (cSlot != null) kill(cSlot);
            else lru.remove(i);
        }
    }

    private void finished(final Slot cSlot) {
        // onPageFinished can fire more than once; only the first call while the slot is live and
        // not yet ready is counted.
        if (cSlot.dead || cSlot.ready || destroyed) return;
        /* DOC_LIVE and DOC_CACHED are ready pages, DOC_CACHED served from the offline copy;
           DOC_GONE means the page is gone */
        int was = cSlot.load.pageFinished();
        String token = cSlot.item.token();
        if (was == PlantillaLoad.DOC_LIVE || was == PlantillaLoad.DOC_CACHED) {
            cSlot.ready = true;
            cSlot.fromCopy = was == PlantillaLoad.DOC_CACHED;
            cSlot.readyAt = clock.now();
            AppLogger.i(TAG, cSlot.item.label() + ": ready"
                    + (cSlot.fromCopy ? " from the offline copy (" + cSlot.load.why() + ")"
                            : cSlot.load.wasComplete() ? ", offline copy saved"
                                       : ", offline copy kept (incomplete load)"));
            Slot old = cSlot.replaces;
            if (old != null) {
                if (cSlot.fromCopy) {
                    /* A copy brings nothing new: keep the old page and retry
                     * the source a retry window from now. */
                    old.replacement = null;
                    // Resetting readyAt restarts the age checks in ensure() from now, so the old
                    // page is not rebuilt again on the very next call.
                    old.readyAt = clock.now();
                    kill(cSlot);
                } else {
                    swap(old, cSlot);
                }
            } else if (token.equals(wanted)) {
                reveal(cSlot);
            }
            return;
        }
        String reason = cSlot.load.why();
        boolean gone = was == PlantillaLoad.DOC_GONE;
        if (gone) goneUntil.put(cSlot.item.url, clock.now() + GONE_BACKOFF_MS);
        /* On failure the page already showing stays. */
        AppLogger.w(TAG, cSlot.item.label() + ": " + (reason.isEmpty() ? "not loaded" : reason));
        Slot old = cSlot.replaces;
        if (old != null) {
            old.replacement = null;
            kill(cSlot);
            // With readyAt at 0, the age is the whole clock value, far past MAX_AGE_MS, so the
            // next ensure() rebuilds it. show() still reports it as gone until GONE_BACKOFF_MS has
            // passed.
            if (gone) old.readyAt = 0L;  /* the page is gone: the old one ages out now */
            return;
        }
        kill(cSlot);
        if (token.equals(wanted)) {
            if (gone) reason = "gone";
            else if (reason.isEmpty()) reason = "not loaded";
            unavailable(token, reason);
        }
    }

    /** Tear a page down, together with any pending replacement. */
    private void kill(Slot cSlot) {
        if (cSlot == null) return;
        cSlot.dead = true;
        /* Sever ALL cross-links: kill() is also reached with a side-slot (a
         * replacement torn down), and leaving a stale pointer behind would let
         * a later kill() of the main slot reach into an already-dead slot as if
         * it were still the pending replacement. */
        Slot prevSlot = cSlot.replaces;
        if (prevSlot != null) {
            if (prevSlot.replacement == cSlot) prevSlot.replacement = null;
            cSlot.replaces = null;
        }
        // Recurses at most one level deep: a replacement is built only for the map's slot, and its
        // own replacement field stays null.
        Slot altSlot = cSlot.replacement;
        if (altSlot != null) {
            cSlot.replacement = null;
            kill(altSlot);
        }
        String token = cSlot.item.token();
        // Only the slot the map currently holds is unlinked. Killing a replacement or an already
        // superseded slot therefore leaves the live entry for the same token in place.
        if (slots.get(token) == cSlot) {
            slots.remove(token);
            lru.remove(token);
        }
        cSlot.load.abandon();
        Page page = cSlot.page;
        if (page != null) {
            try { page.destroy(); } catch (Throwable ignored) { }
        }
    }

    /** Bring a ready page on screen. */
    private void reveal(final Slot cSlot) {
        if (destroyed) return;
        String token = cSlot.item.token();
        /* only the item the caller currently asks for may take the screen */
        if (!token.equals(wanted)) return;

        /* Dropped before this run: steer to the live slot for the token if
         * there is one — show it when ready, otherwise wait for it under the
         * watchdog. */
        if (cSlot.dead) {
            // The token may already hold a newer slot, for example one re-created after this one
            // was dropped; that slot takes over the request.
            Slot cur = slots.get(token);
            if (cur != null && cur != cSlot && !cur.dead) {
                if (cur.ready) reveal(cur);
                else armWatchdog(token);
                return;
            }
            unavailable(token, "page dropped before it was shown");
            return;
        }

        cancelWatchdog();
        // Clearing wanted ends this request. A late watchdog or unavailable() for the same token
        // is then a no-op.
        wanted = null;
        try {
            setOnly(cSlot);
            surface.setLayerVisible(true);
        } catch (Throwable t) {
            listener.onPlantillaUnavailable(token, "cannot show: " + t.getClass().getSimpleName());
            return;
        }
        showing = token;
        touch(token);
        listener.onPlantillaShown(token, cSlot.fromCopy);
    }

    /**
     * The same token with a different url or stamp counts as a different page and leads to a
     * rebuild.
     */
    private static boolean samePage(Item a, Item b) {
        return a.url.equals(b.url) && a.stamp.equals(b.stamp);
    }

    /** Make exactly one page visible; the others stay alive but hidden. */
    private void setOnly(Slot shown) {
        for (Slot cSlot : slots.values()) {
            if (cSlot.dead) continue;
            // A failure on one page must not stop the others from being hidden.
            try { cSlot.page.setVisible(cSlot == shown); } catch (Throwable ignored) { }
            /* pending replacements stay hidden too */
            Slot alt = cSlot.replacement;
            if (alt != null && alt != shown) {
                try { alt.page.setVisible(false); } catch (Throwable ignored) { }
            }
        }
        // Applied once more outside the loop, because a replacement being shown is not in the map
        // the loop walks.
        try { shown.page.setVisible(true); } catch (Throwable ignored) { }
    }

    /** Put a finished replacement in place of the slot it rebuilds. */
    private void swap(Slot old, Slot cSlot) {
        String token = old.item.token();
        // Links are cut before kill(old), so killing the old slot does not recurse into the page
        // that now replaces it.
        cSlot.replaces = null;
        old.replacement = null;
        slots.put(token, cSlot);
        touch(token);
        if (token.equals(showing)) {
            setOnly(cSlot);
        }
        kill(old);
    }

    private void touch(String token) {
        lru.remove(token);
        lru.add(token);
    }

    private void unavailable(String token, String reason) {
        /* only the player's CURRENT target reports */
        if (destroyed || !token.equals(wanted)) return;
        wanted = null;
        cancelWatchdog();
        listener.onPlantillaUnavailable(token, reason);
    }

    /**
     * Start loading an item in the background, so a later switch lands on a
     * page that is already loaded.
     */
    public void prepare(Item item) {
        if (destroyed || item == null) return;
        try {
            ensure(item);
        } catch (Throwable t) {
            AppLogger.w(TAG, item.label() + ": preload failed: " + t.getClass().getSimpleName());
        }
    }

    public void retain(Collection<Item> keep) {
        if (destroyed) return;
        // A null keep kills every page except the showing and the wanted one.
        Map<String, Item> keepByToken = new HashMap<>();
        if (keep != null) { for (Item item : keep) keepByToken.put(item.token(), item); }
        for (String token : new ArrayList<>(slots.keySet())) {
            // The shown and the wanted page survive even when keep does not list them.
            if (token.equals(showing) || token.equals(wanted)) continue;
            Slot cSlot = slots.get(token);
            Item item = keepByToken.get(token);
            if (item == null || !samePage(cSlot.item, item)) kill(cSlot);
        }
    }

    public void cancel() {
        wanted = null;
        cancelWatchdog();
    }

    /** Tear down every page and remove the layer; the player is unusable after. */
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        cancelWatchdog();
        // Pending posts are dropped first, so no queued finished() or reveal() runs against a
        // torn-down player.
        try { surface.cancelAll(); } catch (Throwable ignored) { }
        // Iterates over a copy, since kill() removes entries from the map.
        for (Slot cSlot : new ArrayList<>(slots.values())) {
            kill(cSlot);
        }
        slots.clear();
        lru.clear();
        showing = null;
        wanted = null;
        try { surface.detach(); } catch (Throwable ignored) { }
    }

    /** Hide the page layer (the app's own design comes back). The pages are
     *  left alive; they are torn down by {@link #destroy}. */
    public void hide() {
        wanted = null;
        cancelWatchdog();
        if (showing != null) {
            showing = null;
            try { surface.setLayerVisible(false); } catch (Throwable ignored) { }
        }
    }

    public boolean isShowing() {
        return showing != null && !destroyed;
    }

    /**
     * Show this item now, or as soon as its page has finished loading.
     * Switching to an already-loaded item shows it without a reload.
     */
    public void show(final Item item) {
        if (destroyed || item == null) return;
        final String token = item.token();
        // wanted is set before anything else, because reveal(), unavailable() and the watchdog all
        // act only while it still names this token.
        wanted = token;
        cancelWatchdog();
        Slot cSlot = null;
        boolean known = false;
        try {
            // The gone check comes before ensure(), so a URL known to be gone never gets a new
            // WebView during its backoff.
            Long until = goneUntil.get(item.url);
            if (until != null && until > clock.now()) known = true;
            else cSlot = ensure(item);
        } catch (Throwable t) { /* a throw must never take the activity */ }
        if (known) {
            // Reported on a later turn rather than from inside show(). If show() is called again
            // first, wanted no longer matches and this stale report is dropped by unavailable().
            surface.post(new Runnable() { @Override public void run() { unavailable(token, "gone (recently 404)"); } });
            return;
        }
        if (cSlot == null) {
            surface.post(new Runnable() { @Override public void run() { unavailable(token, "no WebView"); } });
            return;
        }
        if (cSlot.ready) {
            /* already loaded: show it on the next turn of the main loop */
            final Slot keep = cSlot;
            surface.post(new Runnable() { @Override public void run() { reveal(keep); } });
        } else {
            armWatchdog(token);
        }
    }

    public Set<String> loadedTokens() {
        // A copy, so callers cannot change the player's map.
        return new HashSet<>(slots.keySet());
    }

    public static final class WebSurface implements Surface {

        private final Activity act;
        private final FrameLayout host;
        private final Handler main = new Handler(Looper.getMainLooper());

        public WebSurface(Activity act, FrameLayout host) {
            this.act = act;
            this.host = host;
        }

        @Override public void post(Runnable task) { main.post(task); }
        @Override public void postDelayed(Runnable task, long delayMs) { main.postDelayed(task, delayMs); }
        @Override public void cancel(Runnable task) { main.removeCallbacks(task); }
        @Override public void cancelAll() { main.removeCallbacksAndMessages(null); }

        @Override public void setLayerVisible(boolean visible) {
            host.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        @Override public void detach() {
            ViewGroup parent = (ViewGroup) host.getParent();
            if (parent != null) parent.removeView(host);
        }

        private void destroyWeb(WebView web) {
            try { web.stopLoading(); } catch (Throwable ignored) { }
            try { host.removeView(web); } catch (Throwable ignored) { }
            try { web.destroy(); } catch (Throwable ignored) { }
        }

        /** Until when no WebView is created, after one failed to construct. */
        static long webViewBrokenUntil;

        /**
         * A page that is being thrown away gets a blank main document and an unavailable answer
         * for everything else, instead of a network request.
         */
        private static WebResourceResponse deadAnswer(WebResourceRequest request) {
            try {
                if (request != null && request.isForMainFrame()) {
                    PlantillaLoad.Answer answer = PlantillaLoad.blank();
                    return new WebResourceResponse(answer.mime, answer.encoding,
                            answer.status, answer.reason, answer.headers,
                            new ByteArrayInputStream(answer.body));
                }
                PlantillaLoad.Answer answer = PlantillaLoad.unavailable();
                return new WebResourceResponse(answer.mime, answer.encoding,
                        answer.status, answer.reason, answer.headers,
                        new ByteArrayInputStream(answer.body));
            } catch (Throwable ignored) {
                return null;
            }
        }

        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public Page open(final Item item, final PlantillaLoad load, final PageEvents events) {
            // Returning null makes create() mark the slot dead and abandon its load.
            if (System.currentTimeMillis() < webViewBrokenUntil) return null;
            WebView web;
            try {
                web = new WebView(act);
            } catch (Throwable t) {
                /* no working WebView on this device: stop trying for a while */
                webViewBrokenUntil = System.currentTimeMillis() + PlantillaPlayer.BROKEN_BACKOFF_MS;
                AppLogger.e(TAG, "no WebView on this device: " + t.getClass().getSimpleName());
                return null;
            }
            try {
                WebSettings s = web.getSettings();
                s.setJavaScriptEnabled(true);
                s.setAllowFileAccess(false);
                s.setAllowContentAccess(false);
                s.setGeolocationEnabled(false);
                s.setSaveFormData(false);
                s.setSupportMultipleWindows(false);
                s.setJavaScriptCanOpenWindowsAutomatically(false);
                s.setSupportZoom(false);
                s.setBuiltInZoomControls(false);
                s.setTextZoom(100);
                s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                s.setCacheMode(WebSettings.LOAD_DEFAULT);
                web.setBackgroundColor(Color.BLACK);
                web.setVerticalScrollBarEnabled(false);
                web.setHorizontalScrollBarEnabled(false);
                web.setFocusable(false);
                web.setFocusableInTouchMode(false);
                // Starts hidden; setOnly() alone decides which page becomes visible.
                web.setVisibility(View.INVISIBLE);
                web.setWebViewClient(new Client(item, load, events));
                web.setWebChromeClient(new WebChromeClient() {
                    @Override public boolean onConsoleMessage(ConsoleMessage message) { return true; }
                });
                host.addView(web, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                AppLogger.i(TAG, item.label() + ": loading");
                web.loadUrl(item.url);
            } catch (Throwable t) {
                AppLogger.w(TAG, item.label() + ": cannot load: " + t.getClass().getSimpleName());
                destroyWeb(web);
                return null;
            }
            return new Page() {
                @Override public void destroy() { destroyWeb(web); }
                @Override public void setVisible(boolean visible) {
                    web.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            };
        }

        public static final class Client extends WebViewClient {
            private final PlantillaItems.Item item;
            private final PlantillaLoad load;
            private final PageEvents events;
            /**
             * Once an error is reported, a later onPageFinished is ignored, so a failed page is
             * never marked ready.
             */
            private boolean failed = false;
            public Client(PlantillaItems.Item item, PlantillaLoad load, PageEvents events) {
                this.item = item; this.load = load; this.events = events;
            }
            @Override public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
                if (events.dead()) return deadAnswer(request);
                try {
                    PlantillaLoad.Answer answer = load.handle(request.getUrl().toString(),
                            request.getMethod(), request.isForMainFrame(), request.getRequestHeaders());
                    if (answer == null) return null;
                    return new WebResourceResponse(answer.mime, answer.encoding, answer.status,
                            answer.reason, answer.headers, new ByteArrayInputStream(answer.body));
                } catch (Throwable t) {
                    AppLogger.w(TAG, item.label() + ": request failed: " + t.getClass().getSimpleName());
                    return deadAnswer(request);
                }
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (failed) return;
                events.finished();
            }
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (failed) return;
                failed = true;
                AppLogger.w(TAG, item.label() + ": page error " + errorCode);
                events.mainFrameFailed();
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                AppLogger.w(TAG, item.label() + ": page renderer gone");
                events.rendererGone();
                // Returning true tells the system the loss was handled, so the app process is not
                // ended together with the renderer.
                return true;
            }
            /* Navigation away from the item's own document is blocked. */
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation; only URLs that PlantillaLoad.sameDocument
                // accepts for the item's URL may load.
                return !PlantillaLoad.sameDocument(url, item.url);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !PlantillaLoad.sameDocument(request.getUrl().toString(), item.url);
            }
        }
    }
}
