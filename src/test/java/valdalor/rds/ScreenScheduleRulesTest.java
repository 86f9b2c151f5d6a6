/*
 * Checks the schedule rules against fixed wall-clock instants in one time zone. parse turns a JSON
 * array of windows into Window objects or null, isOff tells whether an instant lies in an off
 * window, and nextEdge gives the next start or end. Days run from 1 for Monday to 7 for Sunday, as
 * the cases show, and may come as an array or a comma string. Windows may wrap past midnight, and
 * instants are chosen to cross a clock change.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ScreenScheduleRulesTest {

    private static final TimeZone TZ = TimeZone.getTimeZone("Europe/Madrid");

    // Local wall-clock instant; March 2025: the 24th is a Monday, summer time starts on the 30th.
    private static long at(int day, int hour, int minute) {
        // clear drops the current time's seconds and milliseconds, so instants compare exactly
        // with what the rules compute.
        Calendar c = Calendar.getInstance(TZ);
        c.clear();
        c.set(2025, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * The text goes through JSONArray first, since parse takes an array here.
     */
    private static List<ScreenScheduleRules.Window> parse(String json) throws Exception {
        return ScreenScheduleRules.parse(new JSONArray(json));
    }

    @Test
    public void offWindowsFollowDaysAndRunPastMidnight() throws Exception {
        List<ScreenScheduleRules.Window> w = parse("[{\"days\":[1,2,3,4,5],\"off\":\"22:00\",\"on\":\"07:00\"}]");
        assertFalse(ScreenScheduleRules.isOff(at(25, 12, 0), w, TZ));  // Tuesday noon
        assertTrue(ScreenScheduleRules.isOff(at(25, 22, 0), w, TZ));   // Tuesday at the start
        assertTrue(ScreenScheduleRules.isOff(at(26, 6, 59), w, TZ));   // Wednesday morning
        assertFalse(ScreenScheduleRules.isOff(at(26, 7, 0), w, TZ));   // the end is on again
        assertTrue(ScreenScheduleRules.isOff(at(29, 6, 0), w, TZ));    // Friday's window into Saturday
        assertFalse(ScreenScheduleRules.isOff(at(29, 23, 0), w, TZ));  // Saturday is not listed
        // Sunday's window wraps into Monday; equal times switch off the whole day.
        List<ScreenScheduleRules.Window> sun = parse("[{\"days\":\"7\",\"off\":\"23:00\",\"on\":\"01:00\"},"
                + "{\"days\":[6],\"off\":\"00:00\",\"on\":\"00:00\"}]");
        // Monday 00:30 is inside the window that began on Sunday the 23rd at 23:00; at 01:00 it is
        // over.
        assertTrue(ScreenScheduleRules.isOff(at(24, 0, 30), sun, TZ));
        assertFalse(ScreenScheduleRules.isOff(at(24, 1, 0), sun, TZ));
        // Saturday the 29th at 15:00 falls in day 6's whole-day window; Sunday the 30th at noon is
        // before its 23:00 start.
        assertTrue(ScreenScheduleRules.isOff(at(29, 15, 0), sun, TZ));
        assertFalse(ScreenScheduleRules.isOff(at(30, 12, 0), sun, TZ));
    }

    @Test
    public void nextEdgeIsTheComingStartOrEndOnTheWallClock() throws Exception {
        List<ScreenScheduleRules.Window> w = parse("[{\"days\":[1,2,3,4,5],\"off\":\"22:00\",\"on\":\"07:00\"}]");
        // From Tuesday noon the next edge is that evening's 22:00 start; from 22:00 itself it is
        // the 07:00 end next morning, so the current instant is never returned.
        assertEquals(at(25, 22, 0), ScreenScheduleRules.nextEdge(at(25, 12, 0), w, TZ));
        assertEquals(at(26, 7, 0), ScreenScheduleRules.nextEdge(at(25, 22, 0), w, TZ));
        // From Saturday 08:00 no window starts on Saturday or Sunday, so the next edge is Monday
        // the 31st at 22:00.
        assertEquals(at(31, 22, 0), ScreenScheduleRules.nextEdge(at(29, 8, 0), w, TZ));
        // Across the summer-time change the edge stays at 07:00 local.
        List<ScreenScheduleRules.Window> daily = parse("[{\"days\":\"1,2,3,4,5,6,7\",\"off\":\"22:00\",\"on\":\"07:00\"}]");
        // Clocks go forward on the 30th, so from 23:00 on the 29th this edge is eight wall-clock
        // hours ahead but only seven real hours.
        assertEquals(at(30, 7, 0), ScreenScheduleRules.nextEdge(at(29, 23, 0), daily, TZ));
        // An empty schedule has no edge and gives -1.
        assertEquals(-1L, ScreenScheduleRules.nextEdge(at(25, 12, 0), parse("[]"), TZ));
    }

    @Test
    public void oneBadEntryRejectsTheSchedule() throws Exception {
        // Day 8 is out of range, and it rejects the whole list though the first entry is valid.
        assertNull(parse("[{\"days\":[1],\"off\":\"22:00\",\"on\":\"07:00\"},{\"days\":[8],\"off\":\"22:00\",\"on\":\"07:00\"}]"));
        // Hour 25, a missing "on" time and a plain string in place of an array each give null.
        assertNull(parse("[{\"days\":[1],\"off\":\"25:00\",\"on\":\"07:00\"}]"));
        assertNull(parse("[{\"days\":[1],\"off\":\"22:00\"}]"));
        assertNull(ScreenScheduleRules.parse("22:00-07:00"));
    }
}
