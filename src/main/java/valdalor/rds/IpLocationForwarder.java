package valdalor.rds;

/**
 * Forwarder from the {@code AutoStartUp.IpLocationCallback} interface to
 * {@link AutoStartUpLocationCallback#forwardLocation}, passing the bound
 * user, serial number, server URL and heartbeat interval along with the
 * resolved coordinates.
 */
public final class IpLocationForwarder implements AutoStartUp.IpLocationCallback {
    public final AutoStartUpLocationCallback target;
    /**
     * These values are fixed at construction; only the coordinates come from the lookup
     * result.
     */
    public final String usuari, num_serie, url;
    public final float min_estic_viu;

    public IpLocationForwarder(AutoStartUpLocationCallback target,
                       String usuari, String num_serie, String url,
                       float min_estic_viu) {
        this.target = target;
        this.usuari = usuari;
        this.num_serie = num_serie;
        this.url = url;
        this.min_estic_viu = min_estic_viu;
    }

    @Override
    public void onResult(double lat, double lon) {
        // The coordinates go last, after the bound values.
        AutoStartUpLocationCallback.forwardLocation(target, usuari, num_serie, url, min_estic_viu, lat, lon);
    }
}
