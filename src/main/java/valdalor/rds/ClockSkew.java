package valdalor.rds;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.VolleyError;

/** Clock-skew diagnosis so a wrong screen clock is fixable remotely. */
final class ClockSkew {

    private static final String TAG = "CLOCK";

    /** Time of the last report, millis. Persisted so a restart cannot re-send. */
    private static final String PREF_LAST_REPORT = "clock_skew_last_report_ms";

    /** Re-report only after this long of continued skew. */
    static final long REPORT_EVERY_MS = 15 * 60 * 1000L;

    /** Skew at or above which a bad clock explains a refused signature. */
    static final long PLAUSIBLE_SKEW_S = 4 * 60;

    // Server Date of the last response, and the device clock when it arrived.
    private static volatile long sServerDateMs = 0L;
    /**
     * Both values stay 0 until a response with a parsable Date header arrives.
     */
    private static volatile long sLocalAtMs = 0L;

    private ClockSkew() {}

    /** A request was refused for an invalid signature. If a bad clock explains it, report. */
    public static void onInvalidSignature(android.content.Context context, String where) {
        if (context == null) return;
        try {
            // The fields are read once into locals, so the checks below all use the same pair of
            // values.
            long serverDate = sServerDateMs;
            long deviceAt = sLocalAtMs;
            if (serverDate <= 0L) {
                AppLogger.e(TAG, where + " refused: invalid signature. No server Date seen yet, so the clock cannot be checked.");
                return;
            }
            // The skew is measured when that response arrived, not now. For example, device 10:10
            // against server 10:00 gives +600 s, and a positive value means the device is ahead.
            long skew = skewSeconds(deviceAt, serverDate);
            if (!explainsRefusal(skew)) {
                AppLogger.e(TAG, where + " refused: invalid signature, and the clock is fine ("
                        + skew + "s off the server). The device token does not match the one the server holds — unlock this screen in the management panel.");
                return;
            }
            AppLogger.e(TAG, where + " refused: invalid signature. This device's clock is " + skew
                    + "s (" + (skew / 3600) + "h) off the server, and the server refuses anything more than 300s out — so every signed request fails and the screen looks offline. Fix the date and time on the device (automatic date & time).");
            report(context.getApplicationContext(), skew);
        } catch (Throwable t) {
            Log.e(TAG, "skew check failed: " + t);
        }
    }

    /** The authoritative server time lives in the HTTP Date header, not in the body. */
    public static long parseServerDate(java.util.Map<String, String> headers) {
        // An exact-case lookup comes first, then a case-insensitive scan, because header maps do
        // not all keep the same key case.
        String v = headers.get("Date");
        if (v == null) {
            for (java.util.Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey() != null && "date".equalsIgnoreCase(h.getKey())) {
                    v = h.getValue();
                    break;
                }
            }
        }
        // 0 means no usable date, and callers treat any value of 0 or less as unknown.
        if (v == null || v.isEmpty()) return 0L;
        try {
            return com.android.volley.toolbox.HttpHeaderParser.parseDateAsEpoch(v);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** Record a response's server Date. */
    public static void noteHeaders(com.android.volley.NetworkResponse response) {
        try {
            if (response == null || response.headers == null) return;
            long server = parseServerDate(response.headers);
            if (server > 0L) {
                sServerDateMs = server;
                sLocalAtMs = System.currentTimeMillis();
            }
        } catch (Throwable ignore) {
        }
    }

    /** Test seam. */
    public static void noteServerTimeForTest(long serverDateMs, long localAtMs) {
        sServerDateMs = serverDateMs;
        sLocalAtMs = localAtMs;
    }

    /** Signed skew of the device clock vs the server's reported time, in seconds. */
    public static long skewSeconds(long localTimeMs, long serverTimeMs) {
        // Integer division truncates toward zero: 1999 ms gives 1 s and -1999 ms gives -1 s.
        return (localTimeMs - serverTimeMs) / 1000L;
    }

    /** True when the skew is the reason signing fails. */
    public static boolean explainsRefusal(long skewSeconds) {
        // Both directions count. With a 240 s threshold, +240 and -240 explain a refusal, 239 does
        // not.
        return Math.abs(skewSeconds) >= PLAUSIBLE_SKEW_S;
    }

    /** Throttle: allowed once no report has been sent, or REPORT_EVERY_MS has passed. */
    public static boolean shouldReport(long nowMs, long lastReportMs) {
        // 15 minutes is 900000 ms. A report at 1000000 ms allows the next one from 1900000 ms on.
        return lastReportMs <= 0L
                || (nowMs - lastReportMs) >= REPORT_EVERY_MS
                || nowMs < lastReportMs; // clock jumped back - still report
    }

    private static void report(android.content.Context app, long skewSeconds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long now = System.currentTimeMillis();
        if (!shouldReport(now, prefs.getLong(PREF_LAST_REPORT, 0L))) return;
        // The time is stored before sending, so a failed send still uses up the slot until the
        // next window.
        prefs.edit().putLong(PREF_LAST_REPORT, now).apply();

        String url = buildDiagUrl(prefs.getString("url", ""), prefs.getString("usuari", ""),
                prefs.getString("num_serie", ""), skewSeconds, now / 1000L);
        // A missing URL, user or serial gives null. The throttle time is already stored, so the
        // next attempt waits a full window.
        if (url == null) return;
        try {
            com.android.volley.toolbox.StringRequest request =
                    new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url,
                            new DiagReplyLogger(1), new DiagReplyLogger(2));
            MySingleton.getInstance(app).getRequestQueue().add(request);
        } catch (Throwable t) {
            Log.e(TAG, "clock-skew diagnostic not sent: " + t);
        }
    }

    /**
     * Builds the unsigned clock-skew diagnostic URL, or null when a setting is missing.
     */
    public static String buildDiagUrl(String urlBase, String usrPref, String numSeriePref,
                                      long skewSeconds, long nowSeconds) {
        if (urlBase == null || urlBase.isEmpty()
                || usrPref == null || usrPref.isEmpty()
                || numSeriePref == null || numSeriePref.isEmpty()) {
            return null;
        }
        try {
            // urlBase is concatenated as is, so it has to end with a path separator.
            return urlBase + "suport/WebServiceTabletV2Android.php"
                    + "?usr=" + java.net.URLEncoder.encode(usrPref, "UTF-8")
                    + "&ref=" + java.net.URLEncoder.encode(numSeriePref, "UTF-8")
                    + "&accio=hola&diag=clock_skew"
                    + "&clock_skew_s=" + skewSeconds
                    + "&device_ts=" + nowSeconds
                    + "&version=" + java.net.URLEncoder.encode(BuildConfig.VERSION_NAME, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only satisfies the checked
            // exception.
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Delivery outcome of the diagnostic request, as log lines.
    // -------------------------------------------------------------------------

    static class DiagReplyLogger implements com.android.volley.Response.Listener<String>, com.android.volley.Response.ErrorListener {

        private int kind;

        public DiagReplyLogger(int kind) {
            this.kind = kind;
        }

        @Override
        public void onResponse(String response) {
            if (this.kind == 1) {
                logReportAccepted(response);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (this.kind == 2) {
                logReportFailure(error);
            }
        }
    }

    public static void logReportAccepted(String response) {
        AppLogger.i(TAG, "clock-skew diagnostic accepted by the server");
    }

    public static void logReportFailure(VolleyError error) {
        AppLogger.w(TAG, "clock-skew diagnostic failed: " + (error == null ? "?" : error.getMessage()));
    }
}
