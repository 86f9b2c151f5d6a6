package valdalor.rds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persisteix la playlist de treball en un fitxer JSON dins un directori donat i la torna a carregar.
 */
final class PlaylistCurrent {

    static final String FILE = "playlist_current.json";
    static final String TMP = FILE + ".tmp";

    /** Mida màxima que es llegeix del fitxer. */
    private static final long MAX_BYTES = 4L * 1024 * 1024;

    private PlaylistCurrent() {
    }

    /**
     * Carrega la playlist de treball, o null si no n'hi ha cap o no es pot llegir.
     */
    public static JSONArray load(File dir) {
        if (dir == null) {
            return null;
        }
        File f = new File(dir, FILE);
        if (!f.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(f)) {
            // Reads at most 4 MiB. A longer file then parses only if its array closes within that
            // prefix.
            int size = (int) Math.min(f.length(), MAX_BYTES);
            byte[] data = new byte[size];
            int read = 0;
            while (read < size) {
                int r = in.read(data, read, size - read);
                // At an early end of stream, what was read so far is parsed.
                if (r <= 0) {
                    break;
                }
                read += r;
            }
            // The content must be a JSON array. An object or broken text ends in the catch and
            // returns null.
            return new JSONArray(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Un JSON trencat o il·legible es tracta com si no n'hi hagués cap.
            return null;
        }
    }

    /**
     * Filtra una playlist lògica: els ítems de tipus 1 passen sempre; els de tipus 0 només si tenen
     * fitxer i {@code ready} l'accepta amb el seu crc.
     */
    public static JSONArray readyEntries(JSONArray logical, Ready ready) {
        JSONArray out = new JSONArray();
        if (logical == null) {
            return out;
        }
        for (int i = 0; i < logical.length(); i++) {
            JSONObject e = logical.optJSONObject(i);
            int kind = PlantillaItems.kindOf(e);
            if (kind == PlantillaItems.KIND_PLANTILLA) {
                // tipus 1: entra sense comprovar cap fitxer
                out.put(e);
                continue;
            }
            if (kind != PlantillaItems.KIND_MEDIA) {
                continue;
            }
            String fitxer = e.optString("fitxer", "");
            if (fitxer.isEmpty()) {
                continue;
            }
            // A missing or unparsable crc stays 0, which onDisk treats as "no crc check".
            long crc = 0;
            try {
                crc = Long.parseLong(e.optString("crc", "0").trim());
            } catch (NumberFormatException ignored) {
                // crc il·legible: es queda a 0
            }
            // A null ready rejects every type-0 entry.
            if (ready != null && ready.test(fitxer, crc)) {
                out.put(e);
            }
        }
        return out;
    }

    public interface Ready {
        boolean test(String fitxer, long crc);
    }

    /** Nom del fitxer de marca: el nom sencer, amb {@code .ok}. */
    public static String okName(String fitxer) {
        // The whole name, so "clip.jpg" and "clip.mp4" each have their own marker: "clip.mp4"
        // gives "clip.mp4.ok".
        return fitxer + ".ok";
    }

    /**
     * Un ítem només hi és si el fitxer i la marca existeixen i, quan hi ha crc, la marca diu el
     * crc correcte.
     */
    public static boolean onDisk(File dir, String fitxer, long crc) {
        if (dir == null || fitxer == null || fitxer.isEmpty()) {
            return false;
        }
        // Rejects path separators and a leading dot, so a name cannot reach outside dir or be a
        // hidden name.
        if (fitxer.contains("/") || fitxer.contains("\\") || fitxer.startsWith(".")) {
            return false; // cap camí fora del directori
        }
        File f = new File(dir, fitxer);
        File ok = new File(dir, okName(fitxer));
        if (!f.isFile() || !ok.isFile()) {
            return false;
        }
        if (crc == 0) {
            return true; // sense crc n'hi ha prou que hi siguin
        }
        try (FileInputStream in = new FileInputStream(ok)) {
            // A single read of at most 64 bytes. The trimmed text must be a decimal number, e.g.
            // "12345\n" gives 12345.
            byte[] buf = new byte[(int) Math.min(ok.length(), 64)];
            int n = in.read(buf);
            if (n <= 0) {
                return false;
            }
            String marca = new String(buf, 0, n, StandardCharsets.US_ASCII).trim();
            return Long.parseLong(marca) == crc;
        } catch (Exception e) {
            // una marca il·legible no compta
            return false;
        }
    }

    /**
     * Escriu la playlist de treball si ha canviat.
     *
     * <p>Escriptura atòmica: fitxer temporal, {@code fsync} i rename.
     *
     * @return true si l'ha escrit i reanomenat; false si ja era igual o ha fallat.
     */
    public static boolean save(File dir, JSONArray playlist) {
        if (dir == null || playlist == null) {
            return false;
        }
        String nou = playlist.toString();
        JSONArray actual = load(dir);
        // Compares serialised text. An identical playlist is not rewritten, so the file keeps its
        // inode and mtime.
        if (actual != null && actual.toString().equals(nou)) {
            return false; // cap esforç d'escriptura ni canvi d'inode si res ha canviat
        }
        File tmp = new File(dir, TMP);
        // The temporary file is truncated on every attempt, not appended to.
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(nou.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (Exception e) {
            tmp.delete();
            return false;
        }
        // False if the rename fails. In that case the synced temporary file is left in place.
        return tmp.renameTo(new File(dir, FILE));
    }
}
