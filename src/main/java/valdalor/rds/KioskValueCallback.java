/*
 * Receives the String result of a WebView script callback and forwards it with a stored value.
 * Kind 0 logs a resume and kind 1 a pause, both keyed by a String value; any other kind hands a
 * KioskCollector.Nav to logFlushRan.
 */
package valdalor.rds;

import android.webkit.ValueCallback;

/**
 * ValueCallback que reenvía el resultado de evaluateJavascript según
 * {@code kind}.
 */
public final class KioskValueCallback implements ValueCallback {

    public final int kind;
    public final Object value;

    public KioskValueCallback(Object value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void onReceiveValue(Object result) {
        switch (kind) {
            case 0:
                KioskMedia.logResumed((String) value, (String) result);
                return;
            case 1:
                KioskMedia.logPaused((String) value, (String) result);
                return;
            default:
                KioskCollector.logFlushRan((KioskCollector.Nav) value, (String) result);
        }
    }
}
