package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Horario de reinicio que fija el servidor y su precedencia sobre el definido
 * en la pantalla.
 *
 * El servidor diferencia dos casos:
 *   - {@code restart_schedule.source:"server"} fija un horario propio (dias UTC + hora UTC).
 *   - {@code restart_schedule.source:"device"} no aporta horario: manda el de la pantalla.
 *
 * Ojo, que el horario del servidor viene en UTC y el de la pantalla en hora local del
 * dispositivo.
 */
final class RestartSchedule {

    static final String PREF_SOURCE = "restart_source";
    static final String PREF_DAYS_UTC = "restart_days_utc";
    static final String PREF_TIME_UTC = "restart_time_utc";

    static final String SOURCE_SERVER = "server";
    static final String SOURCE_DEVICE = "device";

    private static final String TAG = "RestartSchedule";

    /** Ultimo cuerpo rechazado, para no repetir el aviso en cada respuesta. */
    private static String sLastRejected;

    private RestartSchedule() {}

    /**
     * Aplica a las preferencias el {@code restart_schedule} de la respuesta. Si la clave
     * no viene, el horario que hubiera se deja como esta.
     *
     * @param httpStatus el activado que manda el servidor solo se aplica si es negativo.
     * @return si se toco algo
     */
    public static boolean applyFromReply(Context context, JSONObject reply, int httpStatus) {
        // A reply without the key leaves the stored schedule and the restart flag untouched.
        if (reply == null || !reply.has("restart_schedule")) return false;
        Object raw = reply.opt("restart_schedule");
        FromServer parsed = parse(raw);
        if (parsed == null) {
            // Mejor no tocar nada que acertar a medias.
            String text = String.valueOf(raw);
            if (!text.equals(sLastRejected)) {
                sLastRejected = text;
                AppLogger.w(TAG, "The server sent a restart schedule that cannot be read in full, "
                        + "so none of it was applied: " + (text.length() > 200 ? text.substring(0, 200) + "…" : text));
            }
            return false;
        }
        // Clearing this means a later recurrence of an earlier bad body is logged again.
        sLastRejected = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor ed = prefs.edit();
        boolean changed = false;

        Pair stored = storedServerPair(prefs);
        if (SOURCE_SERVER.equals(parsed.source)) {
            // An unreadable stored schedule yields null, which never equals parsed.pair, so it
            // gets rewritten.
            if (!parsed.pair.equals(stored)
                    || !SOURCE_SERVER.equals(prefs.getString(PREF_SOURCE, ""))) {
                changed = true;
                ed.putString(PREF_SOURCE, SOURCE_SERVER);
                ed.putString(PREF_DAYS_UTC, parsed.pair.daysCsv());
                ed.putString(PREF_TIME_UTC, parsed.pair.time());
                // The offset is taken at the current instant and is used only for the log message.
                int offset = offsetMinutes(System.currentTimeMillis());
                Pair local = shift(parsed.pair, offset);
                AppLogger.i(TAG, "The server set the restart schedule: " + parsed.pair
                        + " (UTC, ISO days, 1=Monday) = days " + Arrays.toString(local.days)
                        + " at " + local.time() + " on this screen's clock (UTC"
                        + formatOffset(offset) + "). The days and hour set on the screen are kept"
                        + " and apply again if the server stops setting them.");
            }
        } else if (prefs.contains(PREF_SOURCE) || prefs.contains(PREF_DAYS_UTC) || prefs.contains(PREF_TIME_UTC)) {
            // Solo escribe y avisa cuando habia algo guardado.
            changed = true;
            // With no server schedule stored, report() falls back to the schedule set on the
            // screen.
            ed.remove(PREF_SOURCE);
            ed.remove(PREF_DAYS_UTC);
            ed.remove(PREF_TIME_UTC);
            AppLogger.i(TAG, "The server holds no restart schedule for this screen;"
                    + " the days and hour set on the screen are in force again");
        }

        // El activado del servidor solo se aplica con httpStatus negativo y si viene
        // un valor reconocible.
        if (httpStatus < 0 && parsed.enabled != null) {
            boolean serverOn = parsed.enabled;
            // An absent flag counts as off.
            if (serverOn != prefs.getBoolean("restart", false)) {
                changed = true;
                ed.putBoolean("restart", serverOn);
                AppLogger.i(TAG, "The server set scheduled restart = "
                        + (serverOn ? "on" : "off") + " (restart_schedule.enabled; the reply carried no reinici)");
            }
        }

        // A synchronous write, made only when something actually changed.
        if (changed) ed.commit();
        return changed;
    }

    /** Dia de la semana de 1 (lunes) a 7 (domingo), aceptado como numero y como texto. */
    private static Integer dayOf(Object o) {
        int value;
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // Rejects fractional days such as 2.5. Oversized values saturate on the cast and fail
            // the range check.
            if (d != Math.rint(d)) return null;
            value = (int) d;
        } else if (o instanceof String) {
            String s = ((String) o).trim();
            // Accepts "07" as 7. "08" passes the pattern but fails the range check.
            if (!s.matches("[0-9]{1,2}")) return null;
            value = Integer.parseInt(s);
        } else {
            return null;
        }
        return (value >= 1 && value <= 7) ? value : null;
    }

    public static int floorDiv(int a, int b) {
        int q = a / b;
        // Rounds toward negative infinity: floorDiv(-30, 1440) = -1, while -30 / 1440 = 0.
        return ((a % b != 0) && ((a ^ b) < 0)) ? q - 1 : q;
    }

    public static int floorMod(int a, int b) {
        // The result always has the sign of b: floorMod(-30, 1440) = 1410.
        return a - floorDiv(a, b) * b;
    }

    public static String formatOffset(int minutes) {
        // For example, 120 gives "+02:00" and -330 gives "-05:30".
        int abs = Math.abs(minutes);
        return (minutes < 0 ? "-" : "+")
                + String.format(Locale.US, "%02d:%02d", abs / 60, abs % 60);
    }

    /**
     * Convierte el horario de la pantalla (dias 1=domingo … 7=sabado) a un {@link Pair}
     * con dias ISO (1=lunes … 7=domingo), en hora local.
     */
    public static Pair localPair(String time, Set<String> dies) {
        int[] t = parseTime(time);
        if (t == null || dies == null || dies.isEmpty()) return null;

        TreeSet<Integer> days = new TreeSet<>();
        for (String dia : dies) {
            try {
                int d = Integer.parseInt(dia.trim()); // 1=domingo … 7=sábado
                // Sunday (1) becomes 7 and the other days drop by one. Unlike parseDays,
                // out-of-range or non-numeric entries are skipped instead of rejecting the whole
                // set.
                if (d >= 1 && d <= 7) days.add(d == 1 ? 7 : d - 1);
            } catch (NumberFormatException ignored) {}
        }
        if (days.isEmpty()) return null;

        int[] out = new int[days.size()];
        int i = 0;
        for (int d : days) out[i++] = d;
        return new Pair(out, t[0], t[1]);
    }

    /**
     * Proxima ejecucion del horario, en milisegundos UTC (mismo reloj que
     * {@code System.currentTimeMillis()}), estrictamente posterior a {@code fromMillis}.
     * @return {@code -1} si no hay horario o no cae en los proximos 8 dias
     */
    public static long nextUtc(long fromMillis, Pair pair) {
        if (pair == null) return -1L;

        // The array has size 8 so ISO days 1–7 index it directly. Any day outside 1–7 would throw.
        boolean[] wanted = new boolean[8];
        for (int d : pair.days) wanted[d] = true;

        // add(DAY_OF_MONTH) rueda sin problema sobre mes y año.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(fromMillis);
        // The time is set on the same UTC day and may already have passed. Eight iterations cover
        // today plus the next 7 days. For example, from Monday 10:00 with a Monday 09:00 schedule,
        // the match is found at i = 7.
        cal.set(Calendar.HOUR_OF_DAY, pair.hour);
        cal.set(Calendar.MINUTE, pair.minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        for (int i = 0; i < 8; i++) {
            int day = cal.get(Calendar.DAY_OF_WEEK); // Calendar: 1=domingo … 7=sábado
            int iso = (day == Calendar.SUNDAY) ? 7 : day - 1;
            // The strict comparison means an alarm firing exactly at the scheduled time finds the
            // next occurrence, not itself.
            if (wanted[iso] && cal.getTimeInMillis() > fromMillis) {
                return cal.getTimeInMillis();
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return -1L;
    }

    /**
     * Desfase en minutos de la zona horaria del dispositivo (UTC+2 → 120).
     */
    public static int offsetMinutes(long atMillis) {
        // The offset applies at the given instant, so it includes daylight saving time.
        return TimeZone.getDefault().getOffset(atMillis) / 60_000;
    }

    /**
     * Lee {@code restart_schedule} de la respuesta de la config.
     *   - {@code null} si no es un JSONObject, si {@code source} no es ninguno de los dos
     *     casos o si algun valor no valida.
     *   - horario con {@code pair != null} si {@code source:"server"} y todo valida.
     *   - sin horario si {@code source:"device"}.
     */
    public static FromServer parse(Object raw) {
        if (!(raw instanceof JSONObject)) return null;
        JSONObject o = (JSONObject) raw;
        String source = o.optString("source", "");
        Object en = o.opt("enabled");
        // enabled se acepta como booleano o como numero 0/1.
        Boolean enabled = null;
        if (en instanceof Boolean) {
            enabled = (Boolean) en;
        } else if (en instanceof Number) {
            // intValue truncates, so 1.5 counts as 1 (on). Any other value leaves enabled null.
            int n = ((Number) en).intValue();
            if (n == 0 || n == 1) enabled = n == 1;
        }

        // A device source carries no schedule, and any days_utc or time_utc in it are ignored.
        if (SOURCE_DEVICE.equals(source)) return new FromServer(enabled, SOURCE_DEVICE, null);
        if (!SOURCE_SERVER.equals(source)) return null;

        int[] days = parseDays(o.opt("days_utc"));
        int[] t = parseTime(o.opt("time_utc"));
        // A single invalid field rejects the whole object.
        if (days == null || t == null) return null;
        return new FromServer(enabled, SOURCE_SERVER, new Pair(days, t[0], t[1]));
    }

    /**
     * Lee dias de la semana (1 = lunes … 7 = domingo) desde un array o una cadena CSV.
     * Devuelve {@code null} si la forma no es reconocible o hay un valor fuera de rango.
     */
    public static int[] parseDays(Object raw) {
        // The TreeSet sorts and deduplicates: "3,1,3" gives [1,3]. Pair.equals relies on this
        // ordering.
        TreeSet<Integer> days = new TreeSet<>();
        if (raw instanceof JSONArray) {
            JSONArray a = (JSONArray) raw;
            for (int i = 0; i < a.length(); i++) {
                Integer d = dayOf(a.opt(i));
                if (d == null) return null;
                days.add(d);
            }
        } else if (raw instanceof String) {
            String csv = ((String) raw).trim();
            if (csv.isEmpty()) return null;
            // split drops trailing empty strings, so "1,2," is accepted. "1,,2" yields an empty
            // token and is rejected.
            for (String tok : csv.split(",")) {
                Integer d = dayOf(tok.trim());
                if (d == null) return null;
                days.add(d);
            }
        } else {
            return null;
        }
        if (days.isEmpty()) return null;
        int[] out = new int[days.size()];
        int i = 0;
        for (int d : days) out[i++] = d;
        return out;
    }

    /**
     * Parsea {@code "HH:mm"} a {@code [hora, minuto]} o {@code null} si no valida.
     */
    public static int[] parseTime(Object raw) {
        if (!(raw instanceof String)) return null;
        String v = ((String) raw).trim();
        // The hour may have one or two digits, but the minute needs two: "7:05" passes and "07:5"
        // fails.
        if (!v.matches("[0-9]{1,2}:[0-9]{2}")) return null;
        String[] p = v.split(":");
        int h = Integer.parseInt(p[0]);
        int m = Integer.parseInt(p[1]);
        if (h > 23 || m > 59) return null;
        return new int[] { h, m };
    }

    /**
     * Dias y hora del reinicio en UTC para informar al servidor.
     *
     * Orden de prioridad:
     *   1. Inactivo: campos vacios.
     *   2. Activo y hay horario del servidor: ya viene en UTC y se manda tal cual.
     *   3. Activo con horario propio en la pantalla: se convierte a UTC con el desfase.
     *   4. En otro caso, campos vacios.
     *
     * El desfase solo se manda si esta entre -720 y 840 minutos.
     *
     * Funcion pura (sin Android) para poder probarla en la JVM.
     *
     * @return {@code [dias_csv, hora_HH:mm, desfase_minutos]}
     */
    public static String[] report(boolean programEnabled,
                                   Pair serverPair,
                                   Pair screenPair,
                                   long nowMillis,
                                   int offsetMinutes) {
        // The range -720..840 covers UTC-12 to UTC+14. Outside it, the third element is null.
        String offset = (offsetMinutes >= -720 && offsetMinutes <= 840)
                ? String.valueOf(offsetMinutes) : null;

        // The offset is still reported when restarts are disabled.
        if (!programEnabled) return new String[] { "", "", offset };

        if (serverPair != null) {
            return new String[] { serverPair.daysCsv(), serverPair.time(), offset };
        }
        if (screenPair != null) {
            // La hora se guarda en el reloj de la pantalla y el API la quiere en UTC.
            Pair utc = shift(screenPair, -offsetMinutes);
            return new String[] { utc.daysCsv(), utc.time(), offset };
        }
        return new String[] { "", "", offset };
    }

    /**
     * Desplaza un horario con desfase fijo en minutos; si la hora cruza la medianoche,
     * los dias de la semana se desplazan con ella.
     */
    public static Pair shift(Pair p, int deltaMinutes) {
        // total may be negative or 1440 or more before it is normalised below.
        int total = p.hour * 60 + p.minute + deltaMinutes;
        int dayShift = floorDiv(total, 1440);
        total = floorMod(total, 1440);

        TreeSet<Integer> days = new TreeSet<>();
        // Days wrap around the week: day 7 shifted by +1 becomes 1, and day 1 shifted by -1
        // becomes 7.
        for (int d : p.days) days.add(floorMod(d - 1 + dayShift, 7) + 1);
        int[] out = new int[days.size()];
        int i = 0;
        for (int d : days) out[i++] = d;
        return new Pair(out, total / 60, total % 60);
    }

    /**
     * Horario del servidor guardado en las preferencias, o {@code null} si no hay o no valida.
     */
    public static Pair storedServerPair(SharedPreferences prefs) {
        // Returns null unless the stored source is server, so report() uses the screen schedule
        // instead.
        if (!SOURCE_SERVER.equals(prefs.getString(PREF_SOURCE, ""))) return null;
        int[] days = parseDays(prefs.getString(PREF_DAYS_UTC, ""));
        int[] t = parseTime(prefs.getString(PREF_TIME_UTC, ""));
        if (days == null || t == null) return null;
        return new Pair(days, t[0], t[1]);
    }

    /** {@link #report(boolean, Pair, Pair, long, int)} con los datos de las preferencias. */
    public static String[] report(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        long nowMillis = System.currentTimeMillis();
        return report(prefs.getBoolean("restart", false),
                storedServerPair(prefs),
                localPair(prefs.getString("preferences_time", ""), prefs.getStringSet("dies", null)),
                nowMillis,
                offsetMinutes(nowMillis));
    }

    /** Dias de la semana (1=lunes … 7=domingo) y hora. */
    public static final class Pair {
        /**
         * The array is stored as given and compared element by element, so it must stay sorted and
         * must not be modified afterwards.
         */
        final int[] days;
        final int hour;
        final int minute;

        public Pair(int[] days, int hour, int minute) {
            this.days = days;
            this.hour = hour;
            this.minute = minute;
        }

        public String daysCsv() {
            StringBuilder sb = new StringBuilder();
            for (int d : days) {
                if (sb.length() > 0) sb.append(',');
                sb.append(d);
            }
            return sb.toString();
        }

        public String time() {
            return String.format(Locale.US, "%02d:%02d", hour, minute);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Pair)) return false;
            Pair p = (Pair) o;
            return hour == p.hour && minute == p.minute && Arrays.equals(days, p.days);
        }

        @Override
        public int hashCode() {
            // 961 is 31², giving the usual 31-based combination of the three fields.
            return 961 * Arrays.hashCode(days) + hour * 31 + minute;
        }

        @Override
        public String toString() {
            return "days_utc=" + Arrays.toString(days) + " time_utc=" + time();
        }
    }

    /** Resultado de leer {@code restart_schedule}. {@code pair} es {@code null} si no hay horario. */
    public static final class FromServer {
        final String source;
        final Pair pair;
        /**
         * {@code null} si la respuesta no trae {@code enabled} reconocible (clave ausente,
         * forma desconocida).
         */
        final Boolean enabled;

        public FromServer(Boolean enabled, String source, Pair pair) {
            this.enabled = enabled;
            this.source = source;
            this.pair = pair;
        }
    }
}
