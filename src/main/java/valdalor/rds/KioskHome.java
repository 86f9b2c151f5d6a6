package valdalor.rds;

/**
 * Pure, side-effect-free resolution of the kiosk "home" URL, and of the
 * value shown and stored for it in Settings.
 *
 * <ul>
 *   <li>An operator-set, non-blank home URL is returned verbatim, except
 *       the legacy default when the flag passed to {@link #resolve} is
 *       false.</li>
 *   <li>A blank / unset / null home URL resolves to {@link #DEFAULT_HOME}.</li>
 * </ul>
 */
final class KioskHome {

    /**
     * Utility class with no instances.
     */
    private KioskHome() {
        // Utility class with no instances.
    }

    /**
     * The former default home; replaced with {@link #DEFAULT_HOME} by
     * {@link #resolve} when its flag is false.
     */
    static final String LEGACY_DEFAULT_HOME = "https://legacy-home.example/";

    /**
     * The home used when none is configured.
     */
    static final String DEFAULT_HOME = "https://kiosk-home.example/";
    /**
     * True when {@code home} resolves to the bundled no-page card. Always
     * false.
     */
    public static boolean showsNoPageCard(String home) {
        // Because this returns false, settingsText yields the resolved URL and settingsValue
        // returns the trimmed text unchanged.
        return false;
    }

    /**
     * Asset name of the bundled no-page card.
     */
    static final String NO_PAGE_CARD_ASSET = "kiosk_no_page.html";

    /**
     * Resolves which home URL to load.
     *
     * @param configuredHome the configured home ({@code null} when unset).
     * @param licenceAllowsMedia when false, the legacy default home is
     *        replaced with {@link #DEFAULT_HOME}.
     * @return the URL the kiosk should load as home.
     */
    public static String resolve(String configuredHome, boolean licenceAllowsMedia) {
        // Only null and the empty string count as unset here; whitespace is not trimmed in this
        // method.
        if (configuredHome == null || configuredHome.isEmpty()) {
            return DEFAULT_HOME;
        }
        // This is an exact string match: a variant such as one without the trailing slash is kept
        // as configured.
        if (!licenceAllowsMedia && LEGACY_DEFAULT_HOME.equals(configuredHome)) {
            return DEFAULT_HOME;
        }
        return configuredHome;
    }

    /**
     * Converts a persisted home-URL preference into the value shown in Settings.
     */
    public static String settingsText(String storedHome, boolean licenceAllowsMedia) {
        // Going through resolve means an unset stored value shows DEFAULT_HOME in Settings.
        String cleaned = resolve(storedHome, licenceAllowsMedia);
        if (showsNoPageCard(cleaned)) return "";
        return cleaned;
    }

    /**
     * Normalizes the raw text typed as the home URL before it is stored:
     * trimmed, and stored as unset when it would show the no-page card.
     */
    public static String settingsValue(String typed) {
        final String trimmed;
        if (typed == null) {
            trimmed = "";
        } else {
            trimmed = typed.trim();
        }
        if (showsNoPageCard(trimmed)) return ""; // never persisted as a deliberate home
        return trimmed;
    }
}
