/*
 * Gathers device and runtime metrics into one flat JSONObject for reporting. collect() fills it
 * section by section, and each section sits in its own try block. An exception ends only the
 * section it happens in, so keys put earlier in that section stay and later sections still run.
 * processStartElapsed() converts the process start time onto the boot clock so both uptimes share
 * one base. readLine() reads single-line proc and sysfs nodes for load and temperature.
 */
package valdalor.rds;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

/**
 * Device + runtime metrics as one JSON object, every field individually
 * guarded: one unreadable field must never break the others.
 */
public final class DeviceSnapshot {
    /**
     * Divisor for every byte-to-MB conversion; integer division truncates, so 1.9 MiB reports as
     * 1.
     */
    private static final long MB = 1024L * 1024L;

    private DeviceSnapshot() {}

    private static long availableBytes(StatFs stat) {
        return stat.getAvailableBytes();
    }

    private static long totalBytes(StatFs stat) {
        return stat.getTotalBytes();
    }

    /** The elapsedRealtime at which this process started, or 0 when unknown. */
    private static long processStartElapsed() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Process start is only known on the uptimeMillis clock, which pauses in deep
                // sleep. The time since start on that clock is subtracted from elapsedRealtime,
                // e.g. elapsed 100000, uptime 80000, start 50000 gives 70000. Sleep since the
                // start is not counted, so the estimate can fall later than the true start.
                return SystemClock.elapsedRealtime()
                        - (SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis());
            }
        } catch (Throwable ignored) {}
        // Below Android 7 or on any failure, 0 makes collect report process_uptime_min as -1.
        return 0L;
    }

    /** Collects the snapshot. Never returns null; never throws past a field. */
    public static JSONObject collect(Context ctx) {
        JSONObject o = new JSONObject();
        // A null context yields an empty object instead of an exception.
        if (ctx == null) return o;
        final Context a = ctx.getApplicationContext();

        // -- software identity
        try {
            o.put("sdk_int", Build.VERSION.SDK_INT);
            o.put("android", Build.VERSION.RELEASE);
            // SECURITY_PATCH exists only from Android 6; older releases get an empty string.
            o.put("security_patch", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : "");
            o.put("build_id", Build.DISPLAY);
            o.put("fingerprint", Build.FINGERPRINT);
        } catch (Throwable ignored) {}

        // -- device identity
        try {
            o.put("manufacturer", Build.MANUFACTURER);
            o.put("brand", Build.BRAND);
            o.put("model", Build.MODEL);
            o.put("device", Build.DEVICE);
            o.put("hardware", Build.HARDWARE);
            o.put("board", Build.BOARD);
            String[] abis = Build.SUPPORTED_ABIS;
            // The first supported ABI is the preferred one; an empty string is used when none is
            // listed.
            o.put("abi", abis != null && abis.length > 0 ? abis[0] : "");
            o.put("cores", Runtime.getRuntime().availableProcessors());
        } catch (Throwable ignored) {}

        // -- app
        try {
            android.content.pm.PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            o.put("app_version", pi.versionName);
            o.put("app_build", pi.versionCode);
            // This is put after getPackageInfo succeeds, so a failed lookup leaves the package key
            // out as well.
            o.put("package", a.getPackageName());
        } catch (Throwable ignored) {}

        // -- uptime: device (boot) + process
        try {
            o.put("device_uptime_min", SystemClock.elapsedRealtime() / 60000L);
            long procStart = processStartElapsed();
            // -1 marks an unknown process start rather than an uptime of zero minutes.
            o.put("process_uptime_min", procStart > 0 ? (SystemClock.elapsedRealtime() - procStart) / 60000L : -1L);
        } catch (Throwable ignored) {}

        // -- memory: dalvik heap + native heap + RAM
        try {
            Runtime rt = Runtime.getRuntime();
            long usedHeap = rt.totalMemory() - rt.freeMemory();
            o.put("heap_used_mb", usedHeap / MB);
            o.put("heap_total_mb", rt.totalMemory() / MB);
            o.put("heap_max_mb", rt.maxMemory() / MB);
            // The percentage is of the maximum heap, not the current total, e.g. 48 MB used of 192
            // MB max gives 25. It is computed in long, and Math.max keeps a zero max from dividing
            // by zero.
            o.put("heap_used_pct", (int) (usedHeap * 100 / Math.max(1, rt.maxMemory())));
            o.put("native_heap_mb", Debug.getNativeHeapAllocatedSize() / MB);
        } catch (Throwable ignored) {}
        try {
            ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                o.put("ram_avail_mb", mi.availMem / MB);
                o.put("ram_total_mb", mi.totalMem / MB);
                o.put("ram_low", mi.lowMemory);
                o.put("ram_threshold_mb", mi.threshold / MB);
            }
        } catch (Throwable ignored) {}

        // -- storage: internal (app sandbox) + external (sdcard)
        try {
            // Measures the partition that holds the app's private files directory.
            StatFs s = new StatFs(a.getFilesDir().getAbsolutePath());
            o.put("data_free_mb", availableBytes(s) / MB);
            o.put("data_total_mb", totalBytes(s) / MB);
        } catch (Throwable ignored) {}
        try {
            File sd = Environment.getExternalStorageDirectory();
            // When external storage is missing, both sdcard keys are left out instead of being
            // reported as zero.
            if (sd != null && sd.exists()) {
                StatFs ssd = new StatFs(sd.getAbsolutePath());
                o.put("sdcard_free_mb", availableBytes(ssd) / MB);
                o.put("sdcard_total_mb", totalBytes(ssd) / MB);
            }
        } catch (Throwable ignored) {}

        // -- cpu load avg: 1/5/15 min
        try {
            String la = readLine("/proc/loadavg");
            if (la != null) {
                // The first three whitespace-separated fields are the 1, 5 and 15 minute averages,
                // kept as strings exactly as read.
                String[] t = la.trim().split("\\s+");
                if (t.length >= 3) { o.put("load_1m", t[0]); o.put("load_5m", t[1]); o.put("load_15m", t[2]); }
            }
        } catch (Throwable ignored) {}

        // -- cpu temperature (sysfs, best-effort). Normalize to celsius whether
        //    the node reports milli-C or raw C.
        try {
            String t = readLine("/sys/class/thermal/thermal_zone0/temp");
            if (t != null) {
                long v = Long.parseLong(t.trim());
                // Readings above 1000 are taken as millidegrees, e.g. 45000 becomes 45.0, while 45
                // stays 45.0. A non-numeric reading throws and drops the key.
                o.put("cpu_temp_c", v > 1000 ? v / 1000.0 : (double) v);
            }
        } catch (Throwable ignored) {}

        // -- display
        try {
            android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
            o.put("screen", dm.widthPixels + "x" + dm.heightPixels);
            o.put("density_dpi", dm.densityDpi);
            // Any orientation other than portrait, including undefined, is reported as landscape.
            o.put("orientation", a.getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");
        } catch (Throwable ignored) {}

        // -- network
        try {
            ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
                // With no active network, net_connected is false and net_type is "none".
                o.put("net_connected", ni != null && ni.isConnected());
                o.put("net_type", ni == null ? "none" : ni.getTypeName()); // WIFI | MOBILE | ETHERNET
            }
        } catch (Throwable ignored) {}

        // -- battery (charge level / plugged in)
        try {
            // Registering a null receiver returns the last sticky battery broadcast without
            // keeping a registration.
            Intent b = a.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b != null) {
                int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level is scaled to a percentage, e.g. 45 of 50 gives 90. The key is left out
                // when level is missing or scale is not positive.
                if (level >= 0 && scale > 0) o.put("battery_pct", level * 100 / scale);
                // A value of 0 means running on battery; every other value reports true.
                o.put("power_plugged", b.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != 0);
            }
        } catch (Throwable ignored) {}

        // -- kiosk state
        try {
            o.put("device_owner", LockTaskHelper.isDeviceOwner(a));
            o.put("lock_task", LockTaskHelper.isLocked(a));
        } catch (Throwable ignored) {}

        // -- environment
        try { o.put("webview_chrome", WebViewInfo.chromeMajor(a)); } catch (Throwable ignored) {}
        // activeCount is an estimate limited to the calling thread's group.
        try { o.put("threads", Thread.activeCount()); } catch (Throwable ignored) {}

        return o;
    }

    /** First line of a small sysfs/proc file, or null. Best-effort. */
    private static String readLine(String path) {
        BufferedReader r = null;
        try {
            // A 256-character buffer is enough for these one-line nodes.
            r = new BufferedReader(new FileReader(path), 256);
            return r.readLine();
        } catch (Throwable t) {
            return null;
        } finally {
            // Closing happens in finally, and a close failure is swallowed so the line already
            // read is still returned.
            if (r != null) try { r.close(); } catch (Throwable ignored) {}
        }
    }
}
