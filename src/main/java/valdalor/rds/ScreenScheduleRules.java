package valdalor.rds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pure rule behind the panel's screen schedule: whether an instant falls
 * in an off window and when the next window edge comes. No Android here, so
 * the JVM tests can run it.
 *
 * The form of {@code screen_schedule} (kept only here; the server follows it):
 * <pre>
 *   "screen_schedule": [ {"days": [1,2,3,4,5], "off": "22:00", "on": "07:00"}, ... ]
 * </pre>
 * Each entry is an off window in the screen's own clock: it starts at
 * {@code off} on each of {@code days} (ISO, 1 = Monday … 7 = Sunday, an array
 * or a CSV string as in restart_schedule) and ends at the next {@code on}:
 * an {@code on} not after {@code off} ends the next day, and equal times give
 * a whole day off. An empty array means no schedule. One unreadable entry
 * rejects the whole schedule.
 */
final class ScreenScheduleRules {

    static final int DAY_MIN = 1440;
    static final int WEEK_MIN = 7 * DAY_MIN;

    private ScreenScheduleRules() {}

    /** One off window, as minutes of the week (0 = Monday 00:00) and its length. */
    static final class Window {
        final int[] days;
        final int offMinute;
        final int lengthMin;

        Window(int[] days, int offMinute, int onMinute) {
            this.days = days;
            this.offMinute = offMinute;
            // Equal times wrap to a full day.
            int len = RestartSchedule.floorMod(onMinute - offMinute, DAY_MIN);
            this.lengthMin = len == 0 ? DAY_MIN : len;
        }
    }

    /** A window edge: minute of the week and whether the screen goes off there. */
    static final class At {
        final int minute;
        final boolean off;

        At(int minute, boolean off) {
            this.minute = minute;
            this.off = off;
        }
    }

    /** Edges in week order; at the same minute an end sorts before a start. */
    public static int compareTransitions(At a, At b) {
        int c = Integer.compare(a.minute, b.minute);
        return c != 0 ? c : Boolean.compare(a.off, b.off);
    }

    /** The windows of a screen_schedule value, or null when it cannot be read in full. */
    public static List<Window> parse(Object raw) {
        if (!(raw instanceof JSONArray)) return null;
        JSONArray a = (JSONArray) raw;
        List<Window> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) return null;
            int[] days = RestartSchedule.parseDays(o.opt("days"));
            int[] off = RestartSchedule.parseTime(o.opt("off"));
            int[] on = RestartSchedule.parseTime(o.opt("on"));
            if (days == null || off == null || on == null) return null;
            out.add(new Window(days, off[0] * 60 + off[1], on[0] * 60 + on[1]));
        }
        return out;
    }

    /** Minute of the week (0 = Monday 00:00) of an instant in the given zone. */
    static int weekMinute(long t, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(t);
        int dow = cal.get(Calendar.DAY_OF_WEEK); // 1=domingo … 7=sábado
        int iso = dow == Calendar.SUNDAY ? 7 : dow - 1;
        return (iso - 1) * DAY_MIN + cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /** Whether the screen should be off at instant t. */
    public static boolean isOff(long t, List<Window> windows, TimeZone tz) {
        int now = weekMinute(t, tz);
        for (Window w : windows) {
            for (int d : w.days) {
                int start = (d - 1) * DAY_MIN + w.offMinute;
                // A window started late on Sunday runs on into Monday.
                if (RestartSchedule.floorMod(now - start, WEEK_MIN) < w.lengthMin) return true;
            }
        }
        return false;
    }

    /** Every edge of the schedule, in week order. */
    static List<At> transitions(List<Window> windows) {
        List<At> out = new ArrayList<>();
        for (Window w : windows) {
            for (int d : w.days) {
                int start = (d - 1) * DAY_MIN + w.offMinute;
                out.add(new At(start, true));
                out.add(new At((start + w.lengthMin) % WEEK_MIN, false));
            }
        }
        Collections.sort(out, ScreenScheduleRules::compareTransitions);
        return out;
    }

    /**
     * The next edge strictly after t, in epoch millis, or -1 when there is
     * no schedule. Days are stepped on the wall clock, so a change of summer
     * time does not move the edge.
     */
    public static long nextEdge(long t, List<Window> windows, TimeZone tz) {
        List<At> edges = transitions(windows);
        if (edges.isEmpty()) return -1L;
        int now = weekMinute(t, tz);
        At next = edges.get(0);
        for (At at : edges) {
            if (at.minute > now) {
                next = at;
                break;
            }
        }
        int delta = RestartSchedule.floorMod(next.minute - now, WEEK_MIN);
        // Only an edge at this very minute: it comes again a week later.
        if (delta == 0) delta = WEEK_MIN;
        int target = now % DAY_MIN + delta;
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(t);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, target / DAY_MIN);
        cal.set(Calendar.HOUR_OF_DAY, (target % DAY_MIN) / 60);
        cal.set(Calendar.MINUTE, target % 60);
        return cal.getTimeInMillis();
    }
}
