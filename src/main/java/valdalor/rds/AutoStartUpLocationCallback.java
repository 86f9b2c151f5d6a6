package valdalor.rds;

/**
 * One heartbeat tick: the IP location (0,0 when not allowed or not found), then the heartbeat,
 * which posts the next tick after the interval.
 */
public final class AutoStartUpLocationCallback implements Runnable {

    private final AutoStartUp up;
    private final String usuari, num_serie, url;
    private final float min_estic_viu;

    public AutoStartUpLocationCallback(AutoStartUp up, String usuari, String num_serie, String url,
                                       float min_estic_viu) {
        this.up = up;
        this.usuari = usuari;
        this.num_serie = num_serie;
        this.url = url;
        this.min_estic_viu = min_estic_viu;
    }

    @Override
    public void run() {
        // The heartbeat loop is the service's steady tick: a foreground state dropped on timeout
        // is taken back from here once its hour has passed.
        AutoStartUp.accessMaybeRepromoteForeground(up);
        AutoStartUp.accessFetchIpLocation(up, new IpLocationForwarder(this, usuari, num_serie, url, min_estic_viu));
    }

    /** The location is known: send the heartbeat with it. */
    public static void forwardLocation(AutoStartUpLocationCallback target, String usuari, String num_serie,
                                       String url, float min_estic_viu, double lat, double lon) {
        AutoStartUp.accessSendHeartbeat(target.up, lat, lon, usuari, num_serie, url, min_estic_viu);
    }
}
