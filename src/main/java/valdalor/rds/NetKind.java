package valdalor.rds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/** Which network carries the device's traffic, and its signal as the heartbeat's cobertura. */
public final class NetKind {

    /** kind is wifi, ethernet, mobile or unknown; iface and linkMbps are null when not known. */
    public static final class Reading {
        public final String kind;
        public final String iface;
        public final Integer linkMbps;
        public final int cobertura;

        Reading(String kind, String iface, Integer linkMbps, int cobertura) {
            this.kind = kind;
            this.iface = iface;
            this.linkMbps = linkMbps;
            this.cobertura = cobertura;
        }
    }

    private NetKind() {}

    /**
     * Reads the default network. cobertura is a percentage: the wifi RSSI on wifi, the GSM
     * signal (ASU 0..31, 99 unknown) on mobile data, and 0 on ethernet or an unknown network.
     */
    @SuppressWarnings("deprecation")
    public static Reading read(Context ctx, int signal) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return new Reading("unknown", null, null, 0);
        boolean wifi, ethernet, mobile;
        String iface = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network net = cm.getActiveNetwork();
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            LinkProperties lp = net == null ? null : cm.getLinkProperties(net);
            if (lp != null) iface = lp.getInterfaceName();
            wifi = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            ethernet = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            mobile = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            int type = info == null ? -1 : info.getType();
            wifi = type == ConnectivityManager.TYPE_WIFI;
            ethernet = type == ConnectivityManager.TYPE_ETHERNET;
            mobile = type == ConnectivityManager.TYPE_MOBILE;
        }
        if (ethernet) return new Reading("ethernet", iface, linkMbps(iface), 0);
        if (wifi) {
            int pct = 0;
            try {
                WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) pct = WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 101);
            } catch (Throwable ignored) { }
            return new Reading("wifi", iface, null, pct);
        }
        if (mobile) return new Reading("mobile", iface, null, signal >= 0 && signal <= 31 ? signal * 100 / 31 : 0);
        return new Reading("unknown", iface, null, 0);
    }

    // The wired link speed from sysfs; null when it cannot be read.
    private static Integer linkMbps(String iface) {
        if (iface == null) return null;
        try (BufferedReader r = new BufferedReader(new FileReader(new File("/sys/class/net/" + iface + "/speed")))) {
            int mbps = Integer.parseInt(r.readLine().trim());
            return mbps > 0 ? mbps : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
