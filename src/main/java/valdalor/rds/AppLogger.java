package valdalor.rds;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Mini-log en fichero (app_log.txt) con poda a las últimas 24 h y marca de la
 * última subida (app_log_state.txt) para devolver solo las líneas pendientes.
 *
 * Formato de línea local: '<epochMs>|[yyyy-MM-dd HH:mm:ss] <nivel>/<tag>: <mensaje>'.
 */
public class AppLogger {

    private static final String LOG_FILE = "app_log.txt";
    private static final String STATE_FILE = "app_log_state.txt";
    // Borra todo lo anterior a 24 h. Ver prune().
    private static final long RETENTION_MS = 24L * 60L * 60L * 1000L;
    private static Context ctx;
    /**
     * SimpleDateFormat keeps shared mutable state. It is used only from add, which is reached only
     * through synchronized methods.
     */
    private static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Inicializar con el Application context. */
    public static synchronized void init(Context c) {
        if (ctx == null && c != null) ctx = c.getApplicationContext();
    }

    public static synchronized void i(String tag, String msg) { add("I", tag, msg); }
    public static synchronized void w(String tag, String msg) { add("W", tag, msg); }
    public static synchronized void e(String tag, String msg) { add("E", tag, msg); }
    public static synchronized void e(String tag, String msg, Throwable t) { add("E", tag, msg + t); }

    private static void add(String level, String tag, String msg) {
        long now = System.currentTimeMillis();
        // Redacta datos sensibles antes de escribir.
        String safeMsg = LogRedact.apply(msg);
        // The epoch-ms prefix before '|' is what prune and read parse, e.g. "123|[...] I/TAG:
        // msg". A message containing '\n' yields extra lines with no such prefix, and both prune
        // and read drop them.
        String line = now + "|[" + FMT.format(new Date(now)) + "] " + level + "/" + tag + ": " + safeMsg + "\n";
        // Nothing is queued, so entries logged before init are lost.
        if (ctx == null) return; // sin contexto aún: no escribir

        try (FileOutputStream fos = ctx.openFileOutput(LOG_FILE, Context.MODE_APPEND)) {
            fos.write(line.getBytes());
        } catch (Exception ignored) {
        }
    }

    /**
     * Podar el diario a las últimas 24 h: reescribe app_log.txt conservando solo las líneas
     * con ts epoch-ms >= ahora-24 h. Solo reescribe si el número de líneas ha cambiado.
     * Línea sin prefijo ts|/no numérica: se descarta.
     */
    private static void prune() {
        if (ctx == null) return;
        File f = new File(ctx.getFilesDir(), LOG_FILE);
        if (!f.exists()) return;
        long cutoff = System.currentTimeMillis() - RETENTION_MS;
        ArrayList<String> keep = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                int pipe = line.indexOf('|');
                // pipe <= 0 also rejects a line that starts with '|', since its timestamp would be
                // empty.
                if (pipe <= 0) continue;
                try {
                    if (Long.parseLong(line.substring(0, pipe)) >= cutoff) keep.add(line);
                } catch (NumberFormatException nfe) {
                    // prefijo no numérico: se descarta
                }
            }
        } catch (Exception ignored) {
            return;
        }
        // Kept lines are a subset of the file, so equal counts mean nothing was dropped. This
        // reads the file a second time.
        if (keep.size() == countLines(f)) return; // nada que podar → no tocar
        // Cambió algo: reescribir conservando solo lo reciente.
        try (FileOutputStream fos = ctx.openFileOutput(LOG_FILE, Context.MODE_PRIVATE)) {
            for (String l : keep) { fos.write(l.getBytes()); fos.write('\n'); }
        } catch (Exception e) {
            return;
        }
    }

    /** Número de líneas de un fichero (para comparar antes/después del podado). */
    private static long countLines(File f) {
        long n = 0;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            while (r.readLine() != null) n++;
        } catch (Exception ignored) {
        }
        return n;
    }

    /** Log completo de las últimas 24 h. */
    public static synchronized String getAll() {
        prune();
        // Every line with ts > 0, i.e. everything left after pruning.
        return read(0L);
    }

    /** ts of the newest line the last read() returned, and of the last getPendingUpload(). */
    private static long readUpTo, pendingUpTo;

    /** Solo las líneas nuevas desde el último upload OK. */
    public static synchronized String getPendingUpload() {
        prune();
        String pending = read(readState());
        pendingUpTo = readUpTo;
        return pending;
    }

    /** Marca como subido lo que entregó getPendingUpload; lo escrito después sigue pendiente. */
    public static synchronized void markUploaded() {
        writeState(pendingUpTo);
    }

    private static String read(long sinceExcl) {
        readUpTo = sinceExcl;
        if (ctx == null) return "";
        File f = new File(ctx.getFilesDir(), LOG_FILE);
        if (!f.exists()) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                int pipe = line.indexOf('|');
                if (pipe <= 0) continue;
                long ts;
                try {
                    ts = Long.parseLong(line.substring(0, pipe));
                } catch (NumberFormatException nfe) {
                    continue;
                }
                // The bound is exclusive: a line whose ts equals the stored mark counts as already
                // uploaded.
                if (ts <= sinceExcl) continue;
                readUpTo = Math.max(readUpTo, ts);
                // Text is redacted again on the way out; the ts prefix is stripped.
                sb.append(LogRedact.apply(line.substring(pipe + 1))).append('\n');
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /** Registra el arranque de la app. */
    public static synchronized void logAppStart(String versionName, String versionCode) {
        i("APP_START", "version=" + versionName + " build=" + versionCode);
    }

    private static long readState() {
        if (ctx == null) return 0L;
        File f = new File(ctx.getFilesDir(), STATE_FILE);
        if (!f.exists()) return 0L;
        try (FileInputStream fis = new FileInputStream(f)) {
            // The state file holds a single decimal number, so one read() is expected to fill the
            // buffer.
            byte[] b = new byte[(int) f.length()];
            int n = fis.read(b);
            return Long.parseLong(new String(b, 0, Math.max(0, n)).trim());
        } catch (Exception e) {
            return 0L; // ts corrupto o ilegible: todo queda pendiente
        }
    }

    private static void writeState(long ts) {
        if (ctx == null) return;
        try (FileOutputStream fos = ctx.openFileOutput(STATE_FILE, Context.MODE_PRIVATE)) {
            fos.write(String.valueOf(ts).getBytes());
        } catch (Exception ignored) {
        }
    }

    /** Borra el log y el estado de "ya subido". */
    public static synchronized void clear() {
        if (ctx == null) return;
        deleteFile(LOG_FILE);
        deleteFile(STATE_FILE);
    }

    private static void deleteFile(String name) {
        File f = new File(ctx.getFilesDir(), name);
        // A failed delete is ignored.
        if (f.exists()) f.delete();
    }
}
