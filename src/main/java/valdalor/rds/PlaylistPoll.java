package valdalor.rds;

/**
 * Retard de la primera consulta de la playlist quan la mateixa clau s'ha començat fa molt poc.
 */
final class PlaylistPoll {

    /**
     * Finestra dins la qual un segon inici amb la mateixa clau es considera el mateix.
     */
    static final long SAME_START_MS = 10_000L;

    private PlaylistPoll() {
    }

    /**
     * Retard de la primera consulta: 0 si la clau és nova o l'anterior inici és fora de la finestra;
     * si no, el que queda del període, com a mínim 1 s.
     */
    public static long firstDelayMs(String key, long now, String lastKey, long lastStart, long periodMs) {
        if (lastKey != null && lastStart >= 0L && lastKey.equals(key)) {
            long since = now - lastStart;
            // A negative since (clock stepped back) counts as a new start and gives 0.
            if (since >= 0L && since < SAME_START_MS) {
                // For example, period 30000 and since 4000 gives 26000. Period 5000 and since 4500
                // gives 500, raised to the 1000 floor.
                return Math.max(1_000L, periodMs - since);
            }
        }
        return 0L;
    }

    /**
     * Identificador estable de la consulta: font, playlist i codi, sense marca de temps.
     */
    public static String key(String source, String playlistId, String code) {
        // Newline-joined with no timestamp, so repeated starts of the same query produce an equal
        // key.
        return source + "\n" + playlistId + "\n" + code;
    }

}
