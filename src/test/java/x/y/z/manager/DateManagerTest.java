/*
 * Checks DateManager's formatting, parsing and field getters in the default time zone, with
 * expected instants built by local(). Round trips through shorter patterns show how screens
 * truncate a time, and an unparsable string must give 0.
 */
package x.y.z.manager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateManagerTest {

    /**
     * Builds a local-time instant; clear() zeroes the seconds and milliseconds that set() leaves
     * alone, and month0 counts from 0 as Calendar does.
     */
    private static long local(int year, int month0, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month0, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void stringAndTimestampAreInverses() {
        // Adding 17000 ms sets 17 seconds, so the seconds field of the full pattern is exercised.
        long t = local(2024, Calendar.JANUARY, 3, 14, 35) + 17000L;
        assertEquals("2024-01-03 14:35:17", DateManager.string(t, "yyyy-MM-dd HH:mm:ss"));
        assertEquals(t, DateManager.timestamp(DateManager.string(t, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss"));
        // the screens truncate by a round trip through a shorter pattern
        assertEquals(local(2024, Calendar.JANUARY, 3, 0, 0), DateManager.timestamp(DateManager.string(t, "yyyy-MM-dd"), "yyyy-MM-dd"));
        assertEquals(local(2024, Calendar.JANUARY, 3, 14, 0), DateManager.timestamp(DateManager.string(t, "yyyy-MM-dd HH:00:00"), "yyyy-MM-dd HH:00:00"));
        // A year-month pattern parses back to midnight on the first day of the month.
        assertEquals(local(2024, Calendar.JANUARY, 1, 0, 0), DateManager.timestamp(DateManager.string(t, "yyyy-MM"), "yyyy-MM"));
        assertEquals(0, DateManager.timestamp("not a date", "yyyy-MM-dd"));
    }

    @Test
    public void fieldsAreLocalWithMonthFromOne() {
        long jan = local(2024, Calendar.JANUARY, 3, 14, 35);
        long dec = local(2023, Calendar.DECEMBER, 31, 23, 59);
        assertEquals(2024, DateManager.year(jan));
        assertEquals(1, DateManager.month(jan));
        assertEquals(12, DateManager.month(dec));
        assertEquals(31, DateManager.day(dec));
        assertEquals(23, DateManager.hour(dec));
        assertEquals("周三", DateManager.dayOfWeek(jan));
        assertEquals("周日", DateManager.dayOfWeek(dec));
    }
}
