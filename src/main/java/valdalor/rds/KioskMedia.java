package valdalor.rds;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Kiosk-mode background media handling.
 *
 * <p>{@link #pause} pauses every playing media element in the frame tree,
 * mutes the WebView when supported and suspends it; {@link #resume} undoes
 * exactly that. For cross-origin iframes, which the page-level script cannot
 * reach, {@link #installFrames} registers a document-start script that pauses
 * and resumes the frame's own media on {@code visibilitychange}.
 */
final class KioskMedia {

    /** Window property holding the media we paused. */
    static final String MARK = "__rdsBgPaused";

    private KioskMedia() {}

    /**
     * Registers the document-start frame script on the WebView, if
     * supported, and logs which background-media features are available.
     */
    public static void installFrames(WebView wv, String tag) {
        if (wv == null) return;
        boolean docStart = false;
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The "*" origin rule injects the script into every frame; FRAME_JS itself exits
                // in frames that are not cross-origin.
                WebViewCompat.addDocumentStartJavaScript(wv, FRAME_JS,
                        Collections.singleton("*"));
                docStart = true;
            }
        } catch (Throwable t) {
            AppLogger.w(tag, "background media frame script not installed: " + t);
        }
        boolean mute = false;
        try {
            // This flag only feeds the log line; pause checks MUTE_AUDIO again on each call.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO)) {
                mute = true;
            }
        } catch (Throwable ignored) {}
        try {
            AppLogger.i(tag, "background media: frames="
                    + (docStart ? "document-start" : "unsupported")
                    + ", mute=" + (mute ? "supported" : "unsupported"));
        } catch (Throwable ignored) {}
    }

    /** Logs a pause/resume count unless it is empty or zero. */
    // Static forwarders to a private member, used by the callback classes.
    static void logResumed(String tag, String result) { logCount(tag, "resumed", result); }
    static void logPaused(String tag, String result) { logCount(tag, "paused", result); }

    private static void logCount(String tag, String action, String result) {
        try {
            // evaluateJavascript passes "null" when the script yields nothing; "-1" means the
            // script threw and is still logged.
            if (result != null && !"0".equals(result) && !"null".equals(result)) {
                AppLogger.i(tag, "background media " + action + ": " + result);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Document-start script for cross-origin iframes only (returns in the top
     * window and in frames that can reach the top document). On
     * {@code visibilitychange} to hidden it pauses the frame's playing media
     * and remembers it; on visible it plays those elements again.
     */
    static final String FRAME_JS =
        "(function(){try{" +
          "if(window===window.top)return;" +
          "var r=1;try{var w=window;while(w!==w.top){w=w.parent;void w.document.documentElement;}}" +
              "catch(x){r=0;}if(r)return;" +
          "var M=window.HTMLMediaElement&&window.HTMLMediaElement.prototype," +
              "E=window.EventTarget&&window.EventTarget.prototype," +
              "D=window.Document&&window.Document.prototype;" +
          "if(!M||!E||!D)return;" +
          "var P=M.pause,G=M.play,A=E.addEventListener," +
              "Q=D.querySelectorAll," +
              "d=document,l=[];" +
          "A.call(window,'visibilitychange',function(){try{" +
              "var s=d.visibilityState;" +
              "if(s==='hidden'){var e=Q.call(d,'video,audio');for(var i=0;i<e.length;i++){" +
                  "try{var m=e[i];if(!m.paused&&!m.ended){P.call(m);l.push(m);}}catch(x){}}" +
              "}else if(s==='visible'){var k=l;l=[];for(var j=0;j<k.length;j++){var n=k[j];" +
                  "try{if(n.paused&&n.ownerDocument===d&&d.documentElement&&" +
                        "d.documentElement.contains(n)){var p=G.call(n);" +
                        "if(p&&p['catch'])p['catch'](function(){});}}catch(x){}}}" +
          "}catch(x){}},true);" +
        "}catch(x){}})();";

    /** Pause every playing media element in the frame tree and record it
     *  under {@link #MARK}; returns the number paused. */
    static final String PAUSE_JS =
        "(function(){try{" +
            "var l=[];" +
            "var walk=function(w){try{" +
                "var e=w.document.querySelectorAll('video,audio');" +
                "for(var i=0;i<e.length;i++){var m=e[i];if(!m.paused&&!m.ended){" +
                    "try{m.pause();l.push(m);}catch(x){}}}" +
                "for(var j=0;j<w.frames.length;j++)walk(w.frames[j]);" +
            "}catch(x){}};" +
            "walk(window);" +
            "var n=l.length,p=window.__rdsBgPaused;" +
            "if(p&&p.length)l=p.concat(l);" +
            "try{Object.defineProperty(window,'__rdsBgPaused',{value:l," +
                "writable:true,configurable:true,enumerable:false});}" +
            "catch(x){window.__rdsBgPaused=l;}return n;" +
        "}catch(x){return -1;}})()";

    /** Un-pause exactly what PAUSE_JS recorded — and ONLY that — so a
     *  video the user already had paused themselves is never forced
     *  to play. */
    static final String RESUME_JS =
        "(function(){try{" +
            "var l=window.__rdsBgPaused;" +
            "window.__rdsBgPaused=[];" +
            "if(!l)return 0;" +
            "var n=0;" +
            "for(var i=0;i<l.length;i++){var m=l[i];" +
                "try{var d=m.ownerDocument;" +
                    "if(m.paused&&d&&d.documentElement&&d.documentElement.contains(m)){" +
                        "var r=m.play();n++;" +
                        "if(r&&r['catch'])r['catch'](function(){});}" +
                "}catch(x){}}" +
            "return n;" +
        "}catch(x){return -1;}})()";

    /**
     * Pause any playing media, mute the WebView if supported and suspend it.
     */
    public static void pause(WebView wv, String tag) {
        if (wv == null) return;
        try {
            // PAUSE_JS prepends an existing __rdsBgPaused list, so two pauses without a resume
            // keep both sets for RESUME_JS; the logged count is only the newly paused elements.
            // The callback is asynchronous and may arrive after onPause.
            wv.evaluateJavascript(PAUSE_JS, value -> logCount(tag, "paused", value));
        } catch (Throwable t) {
            AppLogger.w(tag, "background media pause failed: " + t);
        }
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO)) {
                // The WebView is muted and recorded only if it was not already muted, so resume
                // leaves a WebView muted elsewhere muted.
                if (!WebViewCompat.isAudioMuted(wv)) {
                    WebViewCompat.setAudioMuted(wv, true);
                    MUTED_BY_KIOSK.put(wv, Boolean.TRUE);
                }
            }
        } catch (Throwable t) {
            AppLogger.w(tag, "background media mute failed: " + t);
        }
        try {
            wv.onPause();
        } catch (Throwable t) {
            AppLogger.w(tag, "WebView onPause failed: " + t);
        }
    }

    /* WeakHashMap keyed on WebView so we only un-mute what WE muted;
     * entries disappear with their WebView. */
    private static final Map<WebView, Boolean> MUTED_BY_KIOSK =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Resume the WebView and un-pause whatever we paused. */
    public static void resume(WebView wv, String tag) {
        if (wv == null) return;
        try {
            // Resume undoes pause in reverse order: the WebView is resumed first, then unmuted,
            // then its media replayed.
            wv.onResume();
        } catch (Throwable t) {
            AppLogger.w(tag, "WebView onResume failed: " + t);
        }
        try {
            // remove both tests and clears the record, so a second resume without a pause does not
            // unmute.
            if (MUTED_BY_KIOSK.remove(wv) != null) {
                WebViewCompat.setAudioMuted(wv, false);
            }
        } catch (Throwable t) {
            AppLogger.w(tag, "background media unmute failed: " + t);
        }
        try {
            // RESUME_JS empties the list before replaying and only plays elements still paused and
            // still attached to their document. Its count includes play calls whose promise later
            // rejects.
            wv.evaluateJavascript(RESUME_JS, value -> logCount(tag, "resumed", value));
        } catch (Throwable t) {
            AppLogger.w(tag, "background media resume failed: " + t);
        }
    }
}
