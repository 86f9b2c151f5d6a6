package valdalor.rds;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Ficheros de estado del agente que no deben borrarse por limpieza genérica.
 */
final class AgentStateFiles {

    static final Set<String> NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "app_log.txt",
            "app_log_state.txt",
            "reboot_log.json",
            "reboot_log.json.tmp",
            "reboot_log.json.bad",
            "playlist.txt",
            "playlist_current.json",
            "playlist_current.json.tmp",
            "offline_web",
            "taplog",
            "playlog",
            "crashes",
            "plantilles"
    )));

    private AgentStateFiles() {}

    /**
     * Protected only when the name is in NAMES. When both directories are given, they must
     * also resolve to the same canonical path. A null directory, or paths that cannot be resolved,
     * count as protected.
     */
    public static boolean isProtected(File dir, String name, File agentStateDir) {
        if (name == null || !NAMES.contains(name)) return false;
        if (dir == null || agentStateDir == null) return true;
        try {
            // Comparing canonical forms means that "..", relative parts or symlinks in either path
            // do not hide a match.
            return dir.getCanonicalFile().equals(agentStateDir.getCanonicalFile());
        } catch (Throwable ignored) {
            // Si no se pueden resolver las rutas, se trata como protegido.
            return true;
        }
    }
}
