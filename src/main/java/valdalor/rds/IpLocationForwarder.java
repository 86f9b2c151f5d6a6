package valdalor.rds;

/**
 * Forwarder from the {@code AutoStartUp.IpLocationCallback} interface to
 * {@link AutoStartUpLocationCallback#forwardLocation}, passing the bound
 * texts and delay along with the resolved coordinates.
 */
public final class IpLocationForwarder implements AutoStartUp.IpLocationCallback {
    public final AutoStartUpLocationCallback target;
    public final String primaryText, secondaryText, tertiaryText;
    /**
     * The texts and delay are fixed at construction; only the coordinates come from the lookup
     * result.
     */
    public final float delay;

    public IpLocationForwarder(AutoStartUpLocationCallback target,
                       String primaryText, String secondaryText, String tertiaryText,
                       float delay) {
        this.target = target;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.tertiaryText = tertiaryText;
        this.delay = delay;
    }

    @Override
    public void onResult(double lat, double lon) {
        // The coordinates go last, after the bound values.
        AutoStartUpLocationCallback.forwardLocation(target, primaryText, secondaryText, tertiaryText, delay, lat, lon);
    }
}
