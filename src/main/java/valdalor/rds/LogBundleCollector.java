/*
 * Builds a diagnostic bundle of device, app and log state by running a fixed list of steps from
 * collect. Each step runs inside section, so an exception is recorded with addError under that
 * step's id and path and the later steps still run. JSON steps build a JSONObject and pass it to
 * addJson. Text steps write capped text through addText or addUnavailable, and shell output comes
 * from exec, which keeps a bounded tail and kills the process after a timeout. Many steps also
 * write headline values into the shared summary object through the put helper, so what summary
 * holds depends on which steps succeeded. redactorFor builds the LogBundleRedactor that settings
 * expects, from secure-store and preference values.
 */
package valdalor.rds;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing ever clears summary, so calling collect twice on one instance overwrites the keys the
 * second run sets and keeps any the second run did not reach.
 */
final class LogBundleCollector {

    private static final String TAG = "LOGBUNDLE";

    /**
     * Application context fixed in the constructor; every step reads services, preferences and
     * files through it.
     */
    private final Context app;
    /**
     * Flat headline values written as a side effect by device, network, resources, power, display,
     * webview, content, exitReasons, appLog and the main logcat step.
     */
    private final JSONObject summary = new JSONObject();

    /**
     * Size limits in bytes. CAP_CRASHES limits both the concatenated crash reports and the crash
     * logcat buffer. CAP_TRACES is one budget shared by all exit-reason traces, not a limit per
     * trace.
     */
    static final int CAP_CRASHES       = 512 * 1024;
    static final int CAP_TRACES        = 384 * 1024;
    static final int CAP_APP_LOG       = 2 * 1024 * 1024;
    static final int CAP_GETPROP       = 256 * 1024;
    static final int CAP_PLAYLIST      = 512 * 1024;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes, the largest single capture; this number appears verbatim
     * in the truncation note for the main buffer.
     */
    static final int CAP_LOGCAT_MAIN   = 4 * 1024 * 1024;
    static final int CAP_LOGCAT_SYSTEM = 1024 * 1024;
    static final int CAP_LOGCAT_SMALL  = 512 * 1024;

    /**
     * MAX_FILE_ENTRIES bounds the lines walk emits across all depths. MAX_MEDIA_ENTRIES bounds
     * only the media listing; its count and byte totals still cover every file.
     */
    static final int MAX_FILE_ENTRIES  = 500;
    static final int MAX_MEDIA_ENTRIES = 2000;
    /**
     * The exec watchdog sleeps this long before destroying the process; the error text divides it
     * by 1000, giving "timeout after 20 s".
     */
    static final long EXEC_TIMEOUT_MS = 20_000;

    /**
     * Case-insensitive and used with find, so a match anywhere in a line counts. Generic words
     * such as "failed", "timeout" or "ssl" make a line count as an HTTP error too. For example,
     * "GET /x -> HTTP 503" matches the first alternative and "http error 404" matches the second.
     */
    private static final java.util.regex.Pattern HTTP_ERR = java.util.regex.Pattern.compile(
            "(?i)(http [45]\\d\\d|\\bhttp(?:\\s+error)?\\s*[45]\\d\\d\\b|timeout|timed out|failed|unreachable|"
                    + "refused|ssl|certificate|unknownhost|unable to resolve|no route|network ?error|"
                    + "noconnection|volleyerror)");
    /** Matches a threadtime logcat line at level E or F. */
    private static final java.util.regex.Pattern LOGCAT_ERR = java.util.regex.Pattern.compile(
            "^\\S+\\s+\\S+\\s+\\d+\\s+\\d+\\s+[EF]\\s");

    /**
     * Keeps the application context instead of the one passed in, so the collector holds no
     * reference to an Activity or other short-lived context.
     */
    public LogBundleCollector(Context context) {
        this.app = context.getApplicationContext();
    }

    /**
     * Each call repeats its id and path in both the section arguments and the addJson call, so
     * renaming an output means changing both. The steps run strictly in this order on the calling
     * thread. Blocking work such as the DNS and TCP probe in network or the logcat dumps therefore
     * delays every later step.
     */
    public void collect(LogBundleBuilder out, LogBundleRedactor redactor) {
        section(out, "device",        "device.json",            () -> out.addJson("device", "device.json",
                device(), null));
        section(out, "package",       "package.json",           () -> out.addJson("package", "package.json",
                pkg(), null));
        section(out, "settings",      "settings.json",          () -> out.addJson("settings", "settings.json",
                settings(redactor), null));
        section(out, "network",       "network.json",           () -> out.addJson("network", "network.json",
                network(), null));
        section(out, "resources",     "resources.json",         () -> out.addJson("resources", "resources.json",
                resources(), null));
        section(out, "power",         "power.json",             () -> out.addJson("power", "power.json",
                power(), null));
        section(out, "display",       "display.json",           () -> out.addJson("display", "display.json",
                display(), null));
        section(out, "webview",       "webview.json",           () -> out.addJson("webview", "webview.json",
                webview(), null));
        section(out, "system_settings","system_settings.json",  () -> out.addJson("system_settings",
                "system_settings.json", systemSettings(), null));
        section(out, "content",       "content.json",           () -> out.addJson("content", "content.json",
                content(), null));
        section(out, "exit_reasons",  "app/exit_reasons.txt",   () -> exitReasons(out));
        section(out, "crash_reports", "app/crash_reports.txt",  () -> crashReports(out));
        // The crash buffer shares CAP_CRASHES with the crash-report text, not a cap of its own.
        section(out, "logcat_crash",  "logcat/crash.txt",       () -> logcat(out, "crash", CAP_CRASHES));
        section(out, "app_log",       "app/app_log.txt",        () -> appLog(out));
        section(out, "logcat_main",   "logcat/main.txt",        () -> logcat(out, "main", CAP_LOGCAT_MAIN));
        section(out, "logcat_system", "logcat/system.txt",      () -> logcat(out, "system", CAP_LOGCAT_SYSTEM));
        section(out, "logcat_events", "logcat/events.txt",      () -> logcat(out, "events", CAP_LOGCAT_SMALL));
        section(out, "getprop",       "system/getprop.txt",     () -> getprop(out));
        section(out, "playlist",      "content/playlist.json",  () -> playlist(out));
    }

    /**
     * Returns the live object the steps write into, so it is complete only after collect, or the
     * forwarders, have run.
     */
    public JSONObject summary() { return summary; }

    /**
     * The throws list covers every checked exception the step bodies raise: NameNotFoundException
     * from pkg, IOException and ClassNotFoundException from playlist, and JSONException from the
     * JSON builders. Without it the lambdas in collect would need their own try blocks.
     */
    public interface Step {
        void run() throws PackageManager.NameNotFoundException, IOException, ClassNotFoundException, JSONException;
    }

    /** Runs one collection step; a failure is recorded in the bundle instead of aborting the rest. */
    private void section(LogBundleBuilder out, String id, String path, Step step) {
        // Catches Throwable, so Errors as well as exceptions become bundle entries; a step that
        // throws partway leaves whatever it already added to the bundle or summary.
        try {
            step.run();
        } catch (Throwable t) {
            // Only the exception class name is logged; the full throwable goes to addError.
            AppLogger.w(TAG, "section " + id + " failed: " + t.getClass().getSimpleName());
            out.addError(id, path, t);
        }
    }

    /**
     * org.json drops a key whose value is null, so mapping null to an empty string keeps the key
     * present in the output.
     */
    private static String safe(String s) { return s == null ? "" : s; }

    // Static forwarders to the section steps, used by LogBundleStepRunnable.
    static void collectDevice(LogBundleCollector c, LogBundleBuilder out) throws JSONException { out.addJson("device", "device.json", c.device(), null); }
    /**
     * Each forwarder makes the same call collect makes for that output, but without section around
     * it. Exceptions therefore reach the caller, who must record failures itself.
     */
    static void collectPackage(LogBundleCollector c, LogBundleBuilder out) throws PackageManager.NameNotFoundException, JSONException { out.addJson("package", "package.json", c.pkg(), null); }
    static void collectNetwork(LogBundleCollector c, LogBundleBuilder out) throws JSONException { out.addJson("network", "network.json", c.network(), null); }
    static void collectResources(LogBundleCollector c, LogBundleBuilder out) throws JSONException { out.addJson("resources", "resources.json", c.resources(), null); }
    static void collectPower(LogBundleCollector c, LogBundleBuilder out) throws JSONException { out.addJson("power", "power.json", c.power(), null); }
    static void collectDisplay(LogBundleCollector c, LogBundleBuilder out) throws JSONException { out.addJson("display", "display.json", c.display(), null); }
    static void collectWebview(LogBundleCollector c, LogBundleBuilder out) throws JSONException { out.addJson("webview", "webview.json", c.webview(), null); }
    static void collectSystemSettings(LogBundleCollector c, LogBundleBuilder out) throws JSONException { out.addJson("system_settings", "system_settings.json", c.systemSettings(), null); }
    static void collectContent(LogBundleCollector c, LogBundleBuilder out) throws JSONException { out.addJson("content", "content.json", c.content(), null); }
    /**
     * The text steps declare no checked exceptions, so these forwarders need no throws clause.
     */
    static void collectExitReasons(LogBundleCollector c, LogBundleBuilder out) { c.exitReasons(out); }
    static void collectCrashReports(LogBundleCollector c, LogBundleBuilder out) { c.crashReports(out); }
    static void collectCrashLogcat(LogBundleCollector c, LogBundleBuilder out) { c.logcat(out, "crash", CAP_CRASHES); }
    static void collectAppLog(LogBundleCollector c, LogBundleBuilder out) { c.appLog(out); }
    static void collectMainLogcat(LogBundleCollector c, LogBundleBuilder out) { c.logcat(out, "main", CAP_LOGCAT_MAIN); }
    static void collectSystemLogcat(LogBundleCollector c, LogBundleBuilder out) { c.logcat(out, "system", CAP_LOGCAT_SYSTEM); }
    static void collectEventsLogcat(LogBundleCollector c, LogBundleBuilder out) { c.logcat(out, "events", CAP_LOGCAT_SMALL); }
    static void collectGetprop(LogBundleCollector c, LogBundleBuilder out) { c.getprop(out); }
    /**
     * Unlike the other text forwarders, this one propagates the I/O and deserialization exceptions
     * that playlist raises.
     */
    static void collectPlaylist(LogBundleCollector c, LogBundleBuilder out) throws IOException, ClassNotFoundException { c.playlist(out); }

    /**
     * Sets the flag before destroy so that, once exec's read returns, it can tell a kill from a
     * normal exit. An interrupt from exec ends the sleep early and leaves the flag false.
     */
    static void killAfterTimeout(boolean[] timedOut, Process proc) {
        try {
            Thread.sleep(EXEC_TIMEOUT_MS);
            timedOut[0] = true;
            proc.destroy();
        } catch (InterruptedException ignored) {}
    }

    /**
     * Runs on its own thread for the probe in network. Exactly one of resolved[0] or dnsErr[0] is
     * set when it finishes. If neither is set after the join, the lookup was still running.
     */
    static void resolveHostAddresses(InetAddress[][] resolved, String host, Throwable[] dnsErr) {
        try {
            resolved[0] = InetAddress.getAllByName(host);
        } catch (Throwable th) {
            dnsErr[0] = th;
        }
    }

    /**
     * The optional helper calls are wrapped one by one so a failing helper drops just its key
     * instead of the whole device.json.
     */
    private JSONObject device() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("snapshot", DeviceSnapshot.collect(app));
        o.put("type", Build.TYPE);
        o.put("tags", Build.TAGS);
        o.put("product", Build.PRODUCT);
        o.put("bootloader", Build.BOOTLOADER);
        o.put("radio", safe(Build.getRadioVersion()));
        o.put("abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)));
        // One timestamp feeds now_ms, now_utc and the zone offset, so the three agree.
        long now = System.currentTimeMillis();
        o.put("now_ms", now);
        o.put("now_utc", iso(now));
        TimeZone tz = TimeZone.getDefault();
        o.put("timezone", tz.getID());
        // The offset is in milliseconds at this instant, including daylight saving; for example a
        // UTC+5:30 zone gives 19,800,000 / 60,000 = 330.
        o.put("utc_offset_min", tz.getOffset(now) / 60_000);
        o.put("locale", Locale.getDefault().toString());
        // elapsedRealtime counts time spent in deep sleep and uptimeMillis does not, so their
        // difference shows how long the device has slept since boot.
        o.put("elapsed_realtime_s", SystemClock.elapsedRealtime() / 1000L);
        o.put("uptime_s", SystemClock.uptimeMillis() / 1000L);
        // readSmall returns null when the file cannot be read; safe turns that into an empty
        // string.
        o.put("boot_id", safe(readSmall("/proc/sys/kernel/random/boot_id")));
        o.put("kernel", safe(readSmall("/proc/version")));
        o.put("app_state", AppState.toJson());
        try { o.put("device_owner", LockTaskHelper.isDeviceOwner(app)); } catch (Throwable ignored) {}
        try { o.put("lock_task", LockTaskHelper.isLocked(app)); } catch (Throwable ignored) {}
        try {
            // A null capability is written as "unknown"; the reason key is added only when
            // non-empty.
            DeviceReboot.Capability c = DeviceReboot.capabilityIfKnown(app, false);
            o.put("reboot_cap", c == null ? "unknown" : c.cap);
            if (c != null && !c.reason.isEmpty()) o.put("reboot_cap_reason", c.reason);
        } catch (Throwable ignored) {}
        try { o.put("tv", TvSupport.kind(app)); } catch (Throwable ignored) {}
        try { o.put("touch", TouchCapability.describe(app)); } catch (Throwable ignored) {}
        try { o.put("touch_seen", TapLog.everSeenTouch(app)); } catch (Throwable ignored) {}
        put(summary, "android", Build.VERSION.RELEASE);
        put(summary, "sdk", Build.VERSION.SDK_INT);
        put(summary, "manufacturer", Build.MANUFACTURER);
        put(summary, "model", Build.MODEL);
        // The summary's uptime_s uses elapsedRealtime while device.json's uptime_s uses
        // uptimeMillis, so the two differ once the device has slept.
        put(summary, "uptime_s", SystemClock.elapsedRealtime() / 1000L);
        put(summary, "agent_version", BuildConfig.VERSION_NAME);
        put(summary, "flavour", BuildConfig.FLAVOR);
        // optString yields an empty mode when AppState's JSON has no mode key.
        put(summary, "mode", AppState.toJson().optString("mode", ""));
        return o;
    }

    /**
     * Keys are copied into a TreeMap, so the preferences object is built in sorted key order.
     */
    private JSONObject settings(LogBundleRedactor redactor) throws JSONException {
        JSONObject o = new JSONObject();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        JSONObject plain = new JSONObject();
        int suppressed = 0;
        for (Map.Entry<String, ?> e : new TreeMap<>(prefs.getAll()).entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            // Only non-null, non-Boolean values under a secret-looking key are replaced. Booleans
            // and nulls are written as they are and are not counted as suppressed.
            if (LogBundleRedactor.isSecretPrefKey(k) && v != null && !(v instanceof Boolean)) {
                plain.put(k, "[REDACTED:pref_secret]");
                suppressed++;
                continue;
            }
            // String sets become JSON arrays of each element's String.valueOf.
            if (v instanceof Set) {
                JSONArray arr = new JSONArray();
                for (Object x : (Set<?>) v) {
                    arr.put(String.valueOf(x));
                }
                plain.put(k, arr);
            } else {
                // JSONObject.NULL keeps the key visible when the stored value is null, where a
                // plain null would remove it.
                plain.put(k, v == null ? JSONObject.NULL : v);
            }
        }
        // The redactor receives the number of values suppressed here.
        redactor.count("settings.json", "pref_secret", suppressed);
        o.put("preferences", plain);
        JSONArray secureKeys = new JSONArray();
        try {
            // Only the key names of the secure store are written, sorted; its values never reach
            // this output. Any failure leaves the array empty.
            for (String k : new TreeSet<>(SecurePrefs.get(app).getAll().keySet())) {
                secureKeys.put(k);
            }
        } catch (Throwable ignored) {}
        o.put("secure_store_keys", secureKeys);
        JSONArray files = new JSONArray();
        try {
            // Each entry is the file name and its size in bytes separated by a space, for example
            // "prefs.xml 2048".
            File dir = new File(app.getApplicationInfo().dataDir, "shared_prefs");
            File[] fs = dir.listFiles();
            if (fs != null) {
                for (File f : fs) {
                    files.put(f.getName() + " " + f.length());
                }
            }
        } catch (Throwable ignored) {}
        o.put("preference_files", files);
        return o;
    }

    private JSONObject network() throws JSONException {
        JSONObject o = new JSONObject();
        try {
            // Failure of this reading drops net_kind, iface and link_mbps but not the rest of
            // network.json.
            NetKind.Reading nr = NetKind.read(app, 99);
            o.put("net_kind", nr.kind);
            o.put("iface", safe(nr.iface));
            if (nr.linkMbps != null) o.put("link_mbps", nr.linkMbps);
            put(summary, "net_kind", nr.kind);
        } catch (Throwable ignored) {}
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        JSONArray nets = new JSONArray();
        if (cm != null) {
            // A Network handle for the active network exists only from API 23; below that it stays
            // null and the type-matching fallback decides which network is active.
            Network active = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? cm.getActiveNetwork() : null;
            NetworkInfo ai = cm.getActiveNetworkInfo();
            // With no active network the type is "none" and connected is false.
            o.put("active_type", ai == null ? "none" : ai.getTypeName());
            o.put("active_connected", ai != null && ai.isConnected());
            Network[] all = cm.getAllNetworks();
            if (all != null) {
                for (Network nw : all) {
                    JSONObject n = new JSONObject();
                    NetworkInfo ni = cm.getNetworkInfo(nw);
                    // Before API 23 there is no active Network handle, so match by type and connection state.
                    boolean isActive = active != null
                            ? nw.equals(active)
                            : (ni != null && ai != null && ni.getType() == ai.getType() && ni.isConnected());
                    n.put("active", isActive);
                    if (ni != null) {
                        n.put("type", ni.getTypeName());
                        n.put("state", String.valueOf(ni.getState()));
                        n.put("detailed_state", String.valueOf(ni.getDetailedState()));
                    }
                    NetworkCapabilities caps = cm.getNetworkCapabilities(nw);
                    if (caps != null) {
                        JSONArray t = new JSONArray();
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) t.put("wifi");
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) t.put("ethernet");
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) t.put("cellular");
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) t.put("vpn");
                        n.put("transports", t);
                        n.put("internet", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                        n.put("not_metered", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                            boolean portal = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
                            n.put("validated", validated);
                            n.put("captive_portal", portal);
                            // Validation and captive-portal state reach the summary only from a
                            // network judged active. If several match under the pre-23 fallback,
                            // the last one processed wins.
                            if (isActive) {
                                put(summary, "net_validated", validated);
                                put(summary, "net_captive_portal", portal);
                            }
                        }
                        // Link bandwidth is the estimate reported by NetworkCapabilities, in kbps.
                        n.put("down_kbps", caps.getLinkDownstreamBandwidthKbps());
                        n.put("up_kbps", caps.getLinkUpstreamBandwidthKbps());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            n.put("signal_strength", caps.getSignalStrength());
                        }
                    }
                    LinkProperties lp = cm.getLinkProperties(nw);
                    if (lp != null) {
                        n.put("interface", safe(lp.getInterfaceName()));
                        JSONArray addrs = new JSONArray();
                        for (LinkAddress la : lp.getLinkAddresses()) addrs.put(la.toString());
                        n.put("addresses", addrs);
                        JSONArray dns = new JSONArray();
                        for (InetAddress d : lp.getDnsServers()) dns.put(d.getHostAddress());
                        n.put("dns", dns);
                        JSONArray routes = new JSONArray();
                        for (RouteInfo r : lp.getRoutes()) routes.put(r.toString());
                        n.put("routes", routes);
                        n.put("domains", safe(lp.getDomains()));
                        n.put("http_proxy", lp.getHttpProxy() == null ? "" : lp.getHttpProxy().toString());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            n.put("private_dns_active", lp.isPrivateDnsActive());
                            n.put("private_dns_server", safe(lp.getPrivateDnsServerName()));
                        }
                        if (isActive) {
                            if (addrs.length() > 0) put(summary, "ip", join(addrs));
                            if (dns.length() > 0) put(summary, "dns", join(dns));
                        }
                    }
                    nets.put(n);
                }
            }
        }
        o.put("networks", nets);
        try {
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                JSONObject w = new JSONObject();
                w.put("enabled", wm.isWifiEnabled());
                WifiInfo info = wm.getConnectionInfo();
                // A network id of -1 means no Wi-Fi network is associated, so only enabled is
                // recorded then.
                if (info != null && info.getNetworkId() != -1) {
                    w.put("ssid", safe(info.getSSID()));
                    w.put("rssi", info.getRssi());
                    w.put("link_mbps", info.getLinkSpeed());
                    w.put("frequency_mhz", info.getFrequency());
                    put(summary, "wifi_rssi", info.getRssi());
                }
                o.put("wifi", w);
            }
        } catch (Throwable ignored) {}
        // Probe the configured server: DNS lookup on a separate thread (bounded wait), then a TCP connect.
        String url = PreferenceManager.getDefaultSharedPreferences(app).getString("url", "");
        try {
            // An empty or malformed url preference throws here, and rds_probe becomes a string
            // such as "unavailable: MalformedURLException".
            URL u = new URL(url);
            String host = u.getHost();
            int port = u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
            JSONObject probe = new JSONObject();
            probe.put("host", host);
            probe.put("port", port);
            long t0 = SystemClock.elapsedRealtime();
            final InetAddress[][] resolved = new InetAddress[1][];
            final Throwable[] dnsErr = new Throwable[1];
            Thread dnsThread = new Thread(() -> resolveHostAddresses(resolved, host, dnsErr), "rds-bundle-dns");
            dnsThread.start();
            // The wait is bounded at 8 s, but a slow lookup keeps its thread running after the
            // join returns. dns_ms measures the wait, not the lookup.
            dnsThread.join(8_000);
            probe.put("dns_ms", SystemClock.elapsedRealtime() - t0);
            // With both slots empty after the join, the lookup had not finished, and "timeout" is
            // recorded instead of an exception name.
            if (resolved[0] == null) {
                probe.put("dns_error", dnsErr[0] == null ? "timeout" : dnsErr[0].getClass().getSimpleName());
            } else {
                JSONArray ips = new JSONArray();
                for (InetAddress a : resolved[0]) ips.put(a.getHostAddress());
                probe.put("dns_result", ips);
                long t1 = SystemClock.elapsedRealtime();
                try (Socket s = new Socket()) {
                    // Only the first resolved address is tried, with an 8 s connect timeout; the
                    // socket closes as soon as the connection succeeds or fails.
                    s.connect(new InetSocketAddress(resolved[0][0], port), 8_000);
                    probe.put("tcp_connect_ms", SystemClock.elapsedRealtime() - t1);
                } catch (Throwable e) {
                    probe.put("tcp_error", e.getClass().getSimpleName());
                }
            }
            o.put("rds_probe", probe);
        } catch (Throwable e) {
            o.put("rds_probe", "unavailable: " + e.getClass().getSimpleName());
        }
        return o;
    }

    /**
     * Gathers storage, RAM, process memory, /proc and /sys readings, CPU frequencies and thermal
     * state into one object.
     */
    private JSONObject resources() throws JSONException {
        JSONObject o = new JSONObject();
        JSONObject st = new JSONObject();
        statfs(st, "files", app.getFilesDir());
        statfs(st, "cache", app.getCacheDir());
        String mediaFolder = mediaFolder();
        // The media entry is added only when a media folder is configured.
        if (!mediaFolder.isEmpty()) {
            statfs(st, "media", new File(mediaFolder));
        }
        try { statfs(st, "external", Environment.getExternalStorageDirectory()); } catch (Throwable ignored) {}
        o.put("storage", st);
        // The storage summary comes from the files-dir entry only. optLong gives 0 when that entry
        // recorded a missing path and so has no free_mb.
        JSONObject files = st.optJSONObject("files");
        if (files != null) {
            put(summary, "storage_free_mb", files.optLong("free_mb"));
            put(summary, "storage_total_mb", files.optLong("total_mb"));
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            JSONObject ram = new JSONObject();
            // Divides by MB with integer division; for example 3,221,225,472 bytes becomes 3072.
            ram.put("avail_mb", mi.availMem / MB);
            ram.put("total_mb", mi.totalMem / MB);
            ram.put("threshold_mb", mi.threshold / MB);
            ram.put("low_memory", mi.lowMemory);
            ram.put("memory_class_mb", am.getMemoryClass());
            ram.put("large_memory_class_mb", am.getLargeMemoryClass());
            ram.put("low_ram_device", am.isLowRamDevice());
            o.put("ram", ram);
            put(summary, "ram_avail_mb", mi.availMem / MB);
            put(summary, "ram_total_mb", mi.totalMem / MB);
            put(summary, "low_memory", mi.lowMemory);
            try {
                // Memory figures for this process only. PSS and private-dirty values are in kB.
                Debug.MemoryInfo[] dm = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                if (dm != null && dm.length > 0) {
                    JSONObject pm = new JSONObject();
                    pm.put("total_pss_kb", dm[0].getTotalPss());
                    pm.put("total_private_dirty_kb", dm[0].getTotalPrivateDirty());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 every named memory stat is copied in as a string value.
                        for (Map.Entry<String, String> e : dm[0].getMemoryStats().entrySet()) {
                            pm.put(e.getKey(), e.getValue());
                        }
                    }
                    o.put("process_memory", pm);
                }
            } catch (Throwable ignored) {}
        }
        o.put("meminfo", safe(readCapped("/proc/meminfo", 8 * 1024)));
        o.put("cpuinfo", safe(readCapped("/proc/cpuinfo", 16 * 1024)));
        o.put("loadavg", safe(readSmall("/proc/loadavg")));
        JSONArray cpus = new JSONArray();
        int n = Runtime.getRuntime().availableProcessors();
        // At most the first 16 CPUs are read. A CPU appears only if at least one of its two
        // frequency files is readable; the values are written as read.
        for (int i = 0; i < Math.min(n, 16); i++) {
            String base = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/";
            String cur = readSmall(base + "scaling_cur_freq");
            String max = readSmall(base + "cpuinfo_max_freq");
            if (cur != null || max != null) {
                cpus.put("cpu" + i + " cur=" + safe(cur) + " max=" + safe(max));
            }
        }
        o.put("cpufreq", cpus);
        JSONArray zones = new JSONArray();
        // Scans up to 24 zones. A missing zone0 is skipped, but the first missing zone after that
        // stops the scan. For example, zone0 missing, zone1 present and zone2 missing yields one
        // entry. Zone0 and zone1 both missing yields none.
        for (int i = 0; i < 24; i++) {
            String base = "/sys/class/thermal/thermal_zone" + i + "/";
            String temp = readSmall(base + "temp");
            if (temp == null) {
                if (i > 0) break;
                continue;
            }
            // Each entry is the zone type, "=", and the raw temp value as read from the file.
            zones.put(safe(readSmall(base + "type")) + "=" + temp);
        }
        o.put("thermal_zones", zones);
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Thermal status exists only from API 29; headroom additionally needs API 30 and is looked
        // up through a helper.
        if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int th = pm.getCurrentThermalStatus();
            o.put("thermal_status", th);
            put(summary, "thermal_status", th);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try { o.put("thermal_headroom_10s", PowerScreenshotHelper.thermalHeadroom(pm)); }
                catch (Throwable ignored) {}
            }
        }
        return o;
    }

    /**
     * A null path adds nothing. A missing path records exists false. Any failure while measuring
     * drops the key entirely. free_mb is the space available to this app, which can be less than
     * the raw free space.
     */
    private static void statfs(JSONObject out, String key, File path) {
        if (path == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("path", path.getAbsolutePath());
            if (!path.exists()) {
                o.put("exists", false);
                out.put(key, o);
                return;
            }
            StatFs fs = new StatFs(path.getAbsolutePath());
            o.put("free_mb", fs.getAvailableBytes() / MB);
            o.put("total_mb", fs.getTotalBytes() / MB);
            out.put(key, o);
        } catch (Throwable ignored) {}
    }

    private JSONObject power() throws JSONException {
        JSONObject o = new JSONObject();
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything; it is null when no such broadcast exists.
        Intent b = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (b != null) {
            int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Percentage uses integer division, for example level 45 of scale 50 gives 90. A
            // missing level or a non-positive scale gives -1.
            int pct = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
            o.put("battery_pct", pct);
            o.put("status", b.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            o.put("health", b.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
            int plugged = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            o.put("plugged", plugged);
            // The extra is in tenths of a degree, so 283 becomes 28.3. A missing extra reads as
            // 0.0.
            o.put("temperature_c", b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0);
            o.put("voltage_mv", b.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
            o.put("technology", safe(b.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)));
            o.put("present", b.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false));
            put(summary, "battery_pct", pct);
            // Any positive plug source counts as plugged; a missing extra (-1) counts as not
            // plugged.
            put(summary, "plugged", plugged > 0);
        }
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            o.put("interactive", pm.isInteractive());
            o.put("power_save", pm.isPowerSaveMode());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                o.put("device_idle", pm.isDeviceIdleMode());
            }
        }
        return o;
    }

    private JSONObject display() throws JSONException {
        JSONObject o = new JSONObject();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display d = wm.getDefaultDisplay();
            DisplayMetrics real = new DisplayMetrics();
            // Real metrics cover the whole panel including system bars, while app_px below comes
            // from the app's resources and can be smaller.
            d.getRealMetrics(real);
            o.put("name", safe(d.getName()));
            o.put("real_px", real.widthPixels + "x" + real.heightPixels);
            o.put("density_dpi", real.densityDpi);
            o.put("xdpi", real.xdpi);
            o.put("ydpi", real.ydpi);
            o.put("refresh_hz", d.getRefreshRate());
            // The rotation constant 0 to 3 times 90 gives degrees, for example 3 becomes 270.
            o.put("rotation", d.getRotation() * 90);
            o.put("state", d.getState());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                JSONArray modes = new JSONArray();
                for (Display.Mode m : d.getSupportedModes()) {
                    modes.put(m.getPhysicalWidth() + "x" + m.getPhysicalHeight() + "@" + m.getRefreshRate());
                }
                o.put("modes", modes);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // Only the number of supported HDR types is recorded, not the types
                    // themselves.
                    o.put("hdr_types", d.getHdrCapabilities().getSupportedHdrTypes().length);
                } catch (Throwable ignored) {}
            }
            // Summary display looks like "1920x1080@60", with the refresh rate rounded to an
            // integer.
            put(summary, "display", real.widthPixels + "x" + real.heightPixels
                    + "@" + Math.round(d.getRefreshRate()));
        }
        DisplayMetrics appMetrics = app.getResources().getDisplayMetrics();
        o.put("app_px", appMetrics.widthPixels + "x" + appMetrics.heightPixels);
        // Any orientation other than portrait, including undefined, is reported as landscape.
        o.put("orientation", app.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");
        // The three reads share one try, so a failure on one skips the ones after it.
        try {
            o.put("brightness", Settings.System.getInt(app.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS));
            o.put("brightness_mode", Settings.System.getInt(app.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE));
            o.put("screen_off_timeout_ms", Settings.System.getInt(app.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT));
        } catch (Throwable ignored) {}
        return o;
    }

    /**
     * Records the active WebView provider from API 26 and the installed state of four known
     * provider packages.
     */
    private JSONObject webview() throws JSONException {
        JSONObject o = new JSONObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PackageInfo wv = WebView.getCurrentWebViewPackage();
                if (wv != null) {
                    o.put("provider", wv.packageName);
                    o.put("provider_version", wv.versionName);
                    put(summary, "webview_version", wv.versionName);
                }
            } catch (Throwable ignored) {}
        }
        try { o.put("chrome_major", WebViewInfo.chromeMajor(app)); } catch (Throwable ignored) {}
        PackageManager pm = app.getPackageManager();
        JSONObject pkgs = new JSONObject();
        // Each package gets its version and enabled flag, or a note when the package manager
        // cannot find it.
        for (String p : new String[]{"com.google.android.webview", "com.android.webview",
                "com.android.chrome", "com.google.android.trichromelibrary"}) {
            try {
                PackageInfo pi = pm.getPackageInfo(p, 0);
                JSONObject j = new JSONObject();
                j.put("version", pi.versionName);
                j.put("enabled", pi.applicationInfo != null && pi.applicationInfo.enabled);
                pkgs.put(p, j);
                // Falls back to a package's version only if the provider lookup set nothing. Only
                // names ending in "webview" qualify, so the chrome and trichrome entries never
                // fill it.
                if (!summary.has("webview_version") && p.endsWith("webview")) {
                    put(summary, "webview_version", pi.versionName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Any other failure leaves that package's key out of the object.
                pkgs.put(p, "not installed (or not visible)");
            } catch (Throwable ignored) {}
        }
        o.put("packages", pkgs);
        return o;
    }

    /**
     * Reads a fixed set of system, global and secure settings, one key at a time. An unreadable
     * key is recorded as "unreadable" and an unset one as JSON null.
     */
    private JSONObject systemSettings() throws JSONException {
        JSONObject o = new JSONObject();
        ContentResolver cr = app.getContentResolver();
        JSONObject system = new JSONObject();
        // Plain string keys are used for settings that have no constant in the Settings classes.
        for (String k : new String[]{Settings.System.SCREEN_BRIGHTNESS, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_OFF_TIMEOUT, Settings.System.ACCELEROMETER_ROTATION,
                Settings.System.USER_ROTATION, Settings.System.TIME_12_24, "font_scale"}) {
            try { system.put(k, jsonOrNull(Settings.System.getString(cr, k))); }
            catch (Throwable t) { system.put(k, "unreadable"); }
        }
        JSONObject global = new JSONObject();
        for (String k : new String[]{Settings.Global.ADB_ENABLED, Settings.Global.AIRPLANE_MODE_ON,
                Settings.Global.AUTO_TIME, Settings.Global.AUTO_TIME_ZONE,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                Settings.Global.DEVICE_PROVISIONED, Settings.Global.HTTP_PROXY,
                "global_http_proxy_host", "private_dns_mode",
                "private_dns_specifier", Settings.Global.WINDOW_ANIMATION_SCALE,
                Settings.Global.TRANSITION_ANIMATION_SCALE, Settings.Global.ANIMATOR_DURATION_SCALE,
                Settings.Global.WIFI_SLEEP_POLICY, "install_non_market_apps",
                Settings.Global.DATA_ROAMING, "mobile_data"}) {
            try { global.put(k, jsonOrNull(Settings.Global.getString(cr, k))); }
            catch (Throwable t) { global.put(k, "unreadable"); }
        }
        JSONObject secure = new JSONObject();
        for (String k : new String[]{Settings.Secure.ACCESSIBILITY_ENABLED, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                Settings.Secure.DEFAULT_INPUT_METHOD, Settings.Secure.LOCATION_MODE,
                Settings.Secure.INSTALL_NON_MARKET_APPS, Settings.Secure.SKIP_FIRST_USE_HINTS,
                "screensaver_enabled", "screensaver_activate_on_sleep"}) {
            try { secure.put(k, jsonOrNull(Settings.Secure.getString(cr, k))); }
            catch (Throwable t) { secure.put(k, "unreadable"); }
        }
        o.put("system", system);
        o.put("global", global);
        o.put("secure", secure);
        return o;
    }

    /**
     * Turns an unset setting into JSON null so its key still appears.
     */
    private static Object jsonOrNull(String s) { return s == null ? JSONObject.NULL : s; }

    /**
     * Describes the configured media folder, the files-dir tree, cache and WebView directory
     * sizes, and the pending crash-report count.
     */
    private JSONObject content() throws JSONException {
        JSONObject o = new JSONObject();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        o.put("kiosk_mode", prefs.getString("kiosk_mode", ""));
        o.put("app_state", AppState.toJson());
        String f = mediaFolder();
        o.put("media_folder", f);
        if (!f.isEmpty()) {
            File ff = new File(f);
            JSONObject m = new JSONObject();
            File[] fs = ff.listFiles();
            // listFiles returns null both for a missing path and for an existing path it cannot
            // list. An existing plain file is therefore reported as "unreadable".
            if (fs == null) {
                m.put("status", ff.exists() ? "unreadable" : "missing");
            } else {
                Arrays.sort(fs, LogBundleCollector::compareMediaFilesByName);
                long bytes = 0;
                int count = 0;
                JSONArray listing = new JSONArray();
                for (File x : fs) {
                    // Counts and bytes cover every entry, even past the listing limit. A directory
                    // contributes File.length(), which is not the size of its contents.
                    bytes += x.length();
                    count++;
                    if (listing.length() < MAX_MEDIA_ENTRIES) {
                        // Each line is name, size and modification time separated by tabs, with
                        // "dir" appended for directories. iso gives an empty time for a zero
                        // modification time.
                        listing.put(x.getName() + "\t" + x.length() + "\t"
                                + iso(x.lastModified()) + (x.isDirectory() ? "\tdir" : ""));
                    }
                }
                m.put("count", count);
                m.put("bytes", bytes);
                m.put("files", listing);
                // listed appears only when the listing was cut, for example 2,500 files gives
                // count 2500 and listed 2000.
                if (count > MAX_MEDIA_ENTRIES) m.put("listed", MAX_MEDIA_ENTRIES);
                put(summary, "media_files", count);
                put(summary, "media_bytes", bytes);
            }
            o.put("media", m);
        }
        o.put("files_dir", inventory(app.getFilesDir()));
        // Both directory sizes stop after about 20,000 visited entries, so a larger tree is
        // under-counted.
        o.put("cache_dir_bytes", dirSize(app.getCacheDir(), 20_000));
        o.put("webview_dir_bytes", dirSize(new File(app.getApplicationInfo().dataDir, "app_webview"), 20_000));
        int pending = 0;
        try { pending = CrashReporter.pendingCount(app); } catch (Throwable ignored) {}
        o.put("crash_reports_pending", pending);
        put(summary, "crash_reports_pending", pending);
        return o;
    }

    /**
     * String.compareTo orders by UTF-16 code unit and is case-sensitive, so "Z.mp4" sorts before
     * "a.mp4".
     */
    static int compareMediaFilesByName(File a, File b) {
        return a.getName().compareTo(b.getName());
    }

    /**
     * Any failure, such as a non-string value stored under the key, yields "", which callers treat
     * as no media folder.
     */
    private String mediaFolder() {
        try {
            return PreferenceManager.getDefaultSharedPreferences(app).getString("folder_settings", "");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Entries are paths relative to root, with directories ending in "/" and files followed by a
     * tab and their size.
     */
    private static JSONArray inventory(File root) {
        JSONArray out = new JSONArray();
        walk(root, "", 0, out);
        return out;
    }

    /** Lists files up to two levels deep, stopping at MAX_FILE_ENTRIES entries. */
    private static void walk(File f, String prefix, int depth, JSONArray out) {
        File[] kids = f == null ? null : f.listFiles();
        if (kids == null) return;
        Arrays.sort(kids, LogBundleCollector::compareTreeFilesByName);
        for (File k : kids) {
            // The limit is checked before every entry, including those added by the recursive
            // call, so the total across both levels never exceeds MAX_FILE_ENTRIES.
            if (out.length() >= MAX_FILE_ENTRIES) return;
            if (k.isDirectory()) {
                out.put(prefix + k.getName() + "/");
                // Only depth 0 recurses, so files/a/b/ is listed as "a/b/" but nothing inside b
                // is.
                if (depth < 1) walk(k, prefix + k.getName() + "/", depth + 1, out);
            } else {
                out.put(prefix + k.getName() + "\t" + k.length());
            }
        }
    }

    static int compareTreeFilesByName(File a, File b) {
        return a.getName().compareTo(b.getName());
    }

    /** Sums file sizes under root, visiting at most maxEntries entries. */
    private static long dirSize(File root, int maxEntries) {
        long total = 0;
        if (root == null || !root.exists()) return 0;
        ArrayDeque<File> stack = new ArrayDeque<>();
        stack.add(root);
        int seen = 0;
        // The limit is checked only between directories, while seen grows for each child. A single
        // directory of 25,000 files is fully summed even with maxEntries 20,000. poll takes from
        // the head and add appends, so directories are visited breadth-first.
        while (!stack.isEmpty() && seen < maxEntries) {
            File f = stack.poll();
            File[] kids = f.listFiles();
            // Directories that cannot be listed are skipped without error.
            if (kids == null) continue;
            for (File k : kids) {
                seen++;
                if (k.isDirectory()) stack.add(k);
                else total += k.length();
            }
        }
        return total;
    }

    /**
     * Records version, install times, installer, permission grants and special-access states for
     * this app's own package.
     */
    private JSONObject pkg() throws PackageManager.NameNotFoundException, JSONException {
        JSONObject o = new JSONObject();
        PackageManager pm = app.getPackageManager();
        // Looking up the app's own package; a NameNotFoundException here propagates and section
        // records the whole step as failed.
        PackageInfo pi = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        o.put("package", pi.packageName);
        o.put("version_name", pi.versionName);
        o.put("version_code", pi.versionCode);
        o.put("flavour", BuildConfig.FLAVOR);
        o.put("build_type", BuildConfig.BUILD_TYPE);
        o.put("first_install", iso(pi.firstInstallTime));
        o.put("last_update", iso(pi.lastUpdateTime));
        o.put("target_sdk", app.getApplicationInfo().targetSdkVersion);
        try {
            // The install-source API is used from API 30, the older installer call below it. A
            // null installer is written as "" and a failure as "?".
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? pm.getInstallSourceInfo(app.getPackageName()).getInstallingPackageName()
                    : pm.getInstallerPackageName(app.getPackageName());
            o.put("installer", installer == null ? "" : installer);
        } catch (Throwable t) {
            o.put("installer", "?");
        }
        JSONObject perms = new JSONObject();
        if (pi.requestedPermissions != null) {
            for (int i = 0; i < pi.requestedPermissions.length; i++) {
                // requestedPermissionsFlags runs parallel to requestedPermissions by index; a null
                // flags array marks every permission not granted.
                boolean granted = pi.requestedPermissionsFlags != null
                        && (pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                perms.put(pi.requestedPermissions[i], granted);
            }
        }
        o.put("permissions", perms);
        JSONObject special = new JSONObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try { special.put("overlay", Settings.canDrawOverlays(app)); } catch (Throwable ignored) {}
            try { special.put("write_settings", Settings.System.canWrite(app)); } catch (Throwable ignored) {}
            try {
                PowerManager pmm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                special.put("ignoring_battery_optimizations",
                        pmm != null && pmm.isIgnoringBatteryOptimizations(app.getPackageName()));
            } catch (Throwable ignored) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { special.put("install_unknown_apps", pm.canRequestPackageInstalls()); } catch (Throwable ignored) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try { special.put("all_files_access", Environment.isExternalStorageManager()); }
            catch (Throwable ignored) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                special.put("exact_alarms", am != null && am.canScheduleExactAlarms());
            } catch (Throwable ignored) {}
        }
        // The enabled list is colon-separated component names, so matching "package/" detects any
        // accessibility service from this package.
        try {
            String enabled = Settings.Secure.getString(app.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            special.put("accessibility_service_enabled",
                    enabled != null && enabled.contains(app.getPackageName() + "/"));
        } catch (Throwable ignored) {}
        o.put("special_access", special);
        return o;
    }

    /**
     * Writes one line per historical exit of this package, ANR and native-crash traces while the
     * budget lasts, and any current error-state entries for this uid.
     */
    private void exitReasons(LogBundleBuilder out) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            out.addUnavailable("exit_reasons", "app/exit_reasons.txt", "no ActivityManager");
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // pid 0 and maxNum 0 ask for every recorded exit of this package. The list comes
            // newest first, so the first entry supplies last_exit_reason.
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(app.getPackageName(), 0, 0);
            int traceBudget = CAP_TRACES;
            boolean first = true;
            for (ApplicationExitInfo e : exits) {
                sb.append(iso(e.getTimestamp()))
                        .append(" reason=").append(exitReason(e.getReason()))
                        .append(" status=").append(e.getStatus())
                        .append(" importance=").append(e.getImportance())
                        .append(" pss_kb=").append(e.getPss())
                        .append(" rss_kb=").append(e.getRss())
                        .append(" process=").append(e.getProcessName())
                        .append(" desc=").append(safe(e.getDescription()))
                        .append('\n');
                if (first) {
                    put(summary, "last_exit_reason", exitReason(e.getReason()));
                    first = false;
                }
                // ANR and native crash exits carry a trace; append them while the shared budget lasts.
                if ((e.getReason() == ApplicationExitInfo.REASON_ANR
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && e.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE))
                        && traceBudget > 4096) {
                    try (InputStream is = e.getTraceInputStream()) {
                        if (is != null) {
                            LogBundleBuilder.Tail t = new LogBundleBuilder.Tail(Math.min(128 * 1024, traceBudget));
                            t.read(is);
                            byte[] b = t.bytes();
                            // The budget drops by the bytes actually kept, so short traces leave
                            // room for more.
                            traceBudget -= b.length;
                            sb.append("--- trace").append(t.truncated() ? " (newest part)" : "")
                                    .append('\n').append(new String(b, LogBundleBuilder.UTF8))
                                    .append("\n--- end trace\n");
                        }
                    } catch (Throwable ignored) {}
                }
            }
            if (exits.isEmpty()) sb.append("no recorded exits\n");
        } else {
            sb.append("getHistoricalProcessExitReasons needs Android 11; current errors only\n");
        }
        // Processes currently in an error state are reported only if they share this app's uid.
        List<ActivityManager.ProcessErrorStateInfo> errs = am.getProcessesInErrorState();
        if (errs != null) {
            for (ActivityManager.ProcessErrorStateInfo e : errs) {
                if (e.uid != android.os.Process.myUid()) continue;
                sb.append("error-state condition=").append(e.condition)
                        .append(" process=").append(e.processName)
                        .append(" tag=").append(safe(e.tag))
                        .append(" msg=").append(safe(e.shortMsg)).append('\n')
                        .append(safe(e.longMsg)).append('\n')
                        .append(safe(e.stackTrace)).append('\n');
            }
        }
        out.addText("exit_reasons", "app/exit_reasons.txt", sb.toString(), null, null);
    }

    /**
     * Maps an exit-reason constant to a lowercase name; an unlisted value becomes, for example,
     * "unknown(99)".
     */
    private static String exitReason(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "crash_native";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency_died";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessive_resource_usage";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exit_self";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization_failure";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low_memory";
            case ApplicationExitInfo.REASON_OTHER: return "other";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission_change";
            case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user_requested";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "user_stopped";
            case ApplicationExitInfo.REASON_FREEZER: return "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package_state_change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package_updated";
            default: return "unknown(" + reason + ")";
        }
    }

    /** Concatenates pending crash reports, newest kept first when the cap is reached. */
    private void crashReports(LogBundleBuilder out) {
        // Walks the reports from the last array element back and prepends each, so the text keeps
        // array order. When a report would overflow the cap, it and all earlier ones are dropped.
        // With reports of 300, 200 and 100 KiB, the 100 and 200 fit and the 300 is dropped. The
        // cap is compared with String length, not bytes.
        File[] pending = CrashReporter.pending(app);
        if (pending.length == 0) {
            out.addText("crash_reports", "app/crash_reports.txt", "", null, "none pending");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = pending.length - 1; i >= 0; i--) {
            // Each report is read up to 128 KiB, and JSON-escaped slashes are turned back into
            // plain "/".
            String body = safe(readCapped(pending[i].getAbsolutePath(), 128 * 1024)).replace("\\/", "/");
            String part = "=== " + pending[i].getName() + "\n" + body + "\n";
            if (sb.length() + part.length() > CAP_CRASHES) break;
            sb.insert(0, part);
        }
        out.addText("crash_reports", "app/crash_reports.txt", sb.toString(), null,
                pending.length + " pending");
    }

    /**
     * Writes two outputs: the app log tail, and the lines matching HTTP_ERR as
     * app/http_errors.txt. The http_errors entry has no section of its own, so a failure after it
     * is written is recorded under app_log.
     */
    private void appLog(LogBundleBuilder out) {
        byte[] all = AppLogger.getAll().getBytes(LogBundleBuilder.UTF8);
        String status = null, note = null;
        if (all.length > CAP_APP_LOG) {
            // Only the newest CAP_APP_LOG bytes are kept; the later line scan and both summary
            // counts cover only that tail.
            all = LogBundleBuilder.keepTail(all, CAP_APP_LOG);
            status = "truncated";
            note = "newest " + CAP_APP_LOG + " bytes of the 24 h log";
        }
        String text = new String(all, LogBundleBuilder.UTF8);
        StringBuilder http = new StringBuilder();
        int errLines = 0, httpLines = 0;
        for (String line : text.split("\n")) {
            // Error lines are recognised by the "] E/" marker inside the line, not by regex.
            if (line.contains("] E/")) errLines++;
            if (HTTP_ERR.matcher(line).find()) {
                httpLines++;
                http.append(line).append('\n');
            }
        }
        put(summary, "app_log_errors", errLines);
        put(summary, "http_errors", httpLines);
        String httpText = http.toString();
        // Keeps the last 262,144 characters of the matched lines, the newest ones.
        if (httpText.length() > 256 * 1024) {
            httpText = httpText.substring(httpText.length() - 256 * 1024);
        }
        out.addText("http_errors", "app/http_errors.txt", httpText, null, null);
        out.addText("app_log", "app/app_log.txt", text, status, note);
    }

    private void logcat(LogBundleBuilder out, String buffer, int cap) {
        String id = "logcat_" + buffer;
        String file = "logcat/" + buffer + ".txt";
        // -d dumps the buffer and exits instead of following it. threadtime is the format
        // LOGCAT_ERR expects.
        Exec r = exec(new String[]{"logcat", "-d", "-v", "threadtime", "-b", buffer}, cap);
        // A buffer is reported unavailable only when there is an error and no text. Partial output
        // with an error is still written, with the error in the note.
        if (r.error != null && (r.text == null || r.text.isEmpty())) {
            out.addUnavailable(id, file, r.error);
            return;
        }
        // Only the main buffer feeds the summary line and error counts.
        if ("main".equals(buffer) && r.text != null) {
            int lines = 0, errs = 0;
            java.util.regex.Matcher m = LOGCAT_ERR.matcher("");
            for (String line : r.text.split("\n")) {
                lines++;
                if (m.reset(line).find()) errs++;
            }
            put(summary, "logcat_lines", lines);
            put(summary, "logcat_errors", errs);
        }
        String note = null;
        // The note reads, for example, "newest 4194304 of 5000000 bytes". An error is appended
        // after a semicolon.
        if (r.truncated) note = "newest " + cap + " of " + r.total + " bytes";
        if (r.error != null) note = (note == null ? "" : note + "; ") + r.error;
        out.addText(id, file, r.text, r.truncated ? "truncated" : null, note);
    }

    private void getprop(LogBundleBuilder out) {
        Exec r = exec(new String[]{"getprop"}, CAP_GETPROP);
        if (r.error != null && (r.text == null || r.text.isEmpty())) {
            out.addUnavailable("getprop", "system/getprop.txt", r.error);
            return;
        }
        // The same rule as logcat applies: the exec error goes into the note when some output
        // exists.
        out.addText("getprop", "system/getprop.txt", r.text, r.truncated ? "truncated" : null, r.error);
    }

    /**
     * Reads one serialized object from files/playlist.txt, pretty-prints it when it is JSON,
     * removes escaped slashes, redacts URLs, then keeps at most CAP_PLAYLIST characters.
     */
    private void playlist(LogBundleBuilder out) throws IOException, ClassNotFoundException {
        File f = new File(app.getFilesDir(), "playlist.txt");
        if (!f.exists()) {
            out.addUnavailable("playlist", "content/playlist.json", "no playlist.txt");
            return;
        }
        // Files over 2 MiB are reported as unavailable with their size instead of being read.
        if (f.length() > 2 * 1024 * 1024) {
            out.addUnavailable("playlist", "content/playlist.json", "too large: " + f.length());
            return;
        }
        Object raw;
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f))) {
            raw = ois.readObject();
        }
        // A null object gives an empty text; anything else goes through its toString.
        String text = raw == null ? "" : String.valueOf(raw);
        try {
            // Reindents JSON objects with one space per level; text that does not parse as an
            // object stays as it was.
            text = new JSONObject(text).toString(1);
        } catch (Throwable ignored) {}
        text = PlantillaItems.redactUrls(text.replace("\\/", "/"));
        String status = null;
        // Truncation here keeps the start of the text, unlike the log captures, which keep the
        // newest end.
        if (text.length() > CAP_PLAYLIST) {
            text = text.substring(0, CAP_PLAYLIST);
            status = "truncated";
        }
        out.addText("playlist", "content/playlist.json", text, status, null);
    }

    /**
     * text starts empty and error stays null on success. total is the byte count the tail reader
     * saw, which can exceed what text holds.
     */
    public static final class Exec {
        String text = "";
        String error;
        boolean truncated;
        long total;
    }

    /** Runs a command, keeping the newest cap bytes of its combined output; killed after EXEC_TIMEOUT_MS. */
    public static Exec exec(String[] argv, int cap) {
        Exec r = new Exec();
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(argv);
            // stderr is merged into stdout so one read loop drains everything and error messages
            // land in the captured text.
            pb.redirectErrorStream(true);
            p = pb.start();
            final boolean[] timedOut = new boolean[1];
            final Process thisProc = p;
            // A daemon thread, so a pending watchdog does not keep the process alive. It destroys
            // the child after EXEC_TIMEOUT_MS, which ends the read below.
            Thread watchdog = new Thread(() -> killAfterTimeout(timedOut, thisProc), "rds-bundle-exec-wd");
            watchdog.setDaemon(true);
            watchdog.start();
            LogBundleBuilder.Tail tail = new LogBundleBuilder.Tail(cap);
            try (InputStream is = p.getInputStream()) {
                // Blocks until the output stream ends, normally when the command exits or the
                // watchdog destroys it.
                tail.read(is);
            }
            p.waitFor();
            // Stops the watchdog's sleep so it never destroys an already finished process.
            watchdog.interrupt();
            r.text = tail.text();
            r.truncated = tail.truncated();
            r.total = tail.total;
            // A timeout takes precedence over the exit code, since a destroyed process also exits
            // non-zero.
            if (timedOut[0]) {
                r.error = "timeout after " + (EXEC_TIMEOUT_MS / 1000) + " s";
            } else if (p.exitValue() != 0) {
                r.error = "exit " + p.exitValue();
            }
        } catch (Throwable t) {
            // String.valueOf turns a null message into "null", so the contains checks never see
            // null.
            String msg = String.valueOf(t.getMessage()) + " "
                    + (t.getCause() == null ? "" : String.valueOf(t.getCause().getMessage()));
            // errno 13 or "Permission denied" adds "(permission denied)"; errno 2 or "No such
            // file" adds "(not found)". Any other failure adds no hint.
            String hint = msg.contains("Permission denied") || msg.contains("error=13")
                    ? " (permission denied)"
                    : (msg.contains("No such file") || msg.contains("error=2") ? " (not found)" : "");
            r.error = "exec: " + t.getClass().getSimpleName() + hint;
            if (p != null) {
                try { p.destroy(); } catch (Throwable ignored) {}
            }
        }
        return r;
    }

    /**
     * Zero and negative times give an empty string. A new formatter is built per call because
     * SimpleDateFormat instances are not thread-safe. For example, 86,400,000 gives
     * "1970-01-02T00:00:00Z".
     */
    public static String iso(long ms) {
        if (ms <= 0) return "";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /**
     * Joins array items with ", ", turning each item into a string; an empty array gives "".
     */
    private static String join(JSONArray a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(a.optString(i));
        }
        return sb.toString();
    }

    /**
     * Swallows JSONException, for example from a NaN or infinite double, so a bad summary value
     * never fails a step.
     */
    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Throwable ignored) {}
    }

    /**
     * 1,048,576 bytes; every divide by MB uses integer division and rounds down.
     */
    private static final long MB = 1024 * 1024;

    /**
     * Capped at 4096 bytes and trimmed, which suits single-value /proc and /sys files. Returns
     * null when the file cannot be read.
     */
    public static String readSmall(String path) {
        String s = readCapped(path, 4096);
        return s == null ? null : s.trim();
    }

    /**
     * Reads until max bytes or end of file and allocates the full max buffer even for short files.
     * Any failure, including a missing file or denied access, returns null.
     */
    public static String readCapped(String path, int max) {
        try (FileInputStream is = new FileInputStream(path)) {
            byte[] b = new byte[max];
            int n = 0;
            while (n < max) {
                int r = is.read(b, n, max - n);
                if (r <= 0) break;
                n += r;
            }
            return new String(b, 0, n, LogBundleBuilder.UTF8);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The api_token value is registered as the device key and every other string in the secure
     * store as a plain secret. String preferences under secret-looking keys are added as secrets
     * too. Non-string values are ignored. A secure-store failure is logged, and a preferences
     * failure is ignored.
     */
    public static LogBundleRedactor redactorFor(Context context) {
        LogBundleRedactor r = new LogBundleRedactor();
        try {
            Map<String, ?> secure = SecurePrefs.get(context).getAll();
            for (Map.Entry<String, ?> e : secure.entrySet()) {
                if (!(e.getValue() instanceof String)) continue;
                if ("api_token".equals(e.getKey())) r.addDeviceKey((String) e.getValue());
                else r.addSecret((String) e.getValue());
            }
        } catch (Throwable t) {
            AppLogger.w(TAG, "secure store unreadable for redaction: " + t.getClass().getSimpleName());
        }
        try {
            Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();
            for (Map.Entry<String, ?> e : prefs.entrySet()) {
                if (e.getValue() instanceof String && LogBundleRedactor.isSecretPrefKey(e.getKey())) {
                    r.addSecret((String) e.getValue());
                }
            }
        } catch (Throwable ignored) {}
        return r;
    }
}
