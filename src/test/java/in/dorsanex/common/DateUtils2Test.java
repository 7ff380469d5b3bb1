/*
 * Checks that stored timestamps are UTC strings of the form yyyy-MM-dd HH:mm:ss whatever the
 * default zone, while the display conversions give local time. Each test sets the default zone to
 * Asia/Kolkata, UTC+5:30, and restoreZone puts back the zone saved when the test instance was
 * made.
 */
package in.dorsanex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateUtils2Test {
    /**
     * JUnit makes a new instance for each test, so this captures the zone before that test changes
     * it.
     */
    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void storedTimesAreUtcWhateverTheDeviceZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Date t = DateFormatter.parseDate("2026-03-01T10:15:30.250Z");
        assertEquals("2026-03-01 10:15:30", DateUtils2.formatDate(t));
        assertEquals(t.getTime(), DateUtils2.parseDate("2026-03-01 10:15:30").getTime()); // the fraction of a second is dropped
        assertEquals("2026-03-01T10:15:30Z", DateFormatter.toServerFormat("2026-03-01 10:15:30"));
        // what the device shows is local time
        assertEquals("2026-03-01 15:45", DateUtils2.toLocalDateTime("2026-03-01 10:15:30"));
        // 10:15:30 UTC plus 5:30 is 15:45:30 local; toLocalDateTime above drops the seconds, and
        // convertDate keeps them.
        assertEquals("2026-03-01 15:45:30", DateUtils2.convertDate("2026-03-01 10:15:30"));
        // convertRemoteDateTime takes epoch milliseconds as a decimal string and returns the
        // stored UTC form.
        assertEquals("2026-03-01 10:15:30", DateUtils2.convertRemoteDateTime("" + t.getTime()));
        assertNull(DateUtils2.parseDate(""));
    }

    @Test
    public void dayBoundsAreLocalMidnightAndLaterTimeWins() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // clear zeroes every field, milliseconds included, before set fixes 03:00 local time.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, 2, 3, 0, 0);
        // local midnight of 1 March in India is 18:30 UTC the day before
        assertEquals("2026-02-28 18:30:00", DateUtils2.formatDayStart(c, 1));
        // With an empty first value latestMillis returns the other one's millis; with both present
        // the later time wins.
        assertEquals(DateUtils2.parseDate("2026-03-01 10:15:30").getTime(), DateUtils2.latestMillis("", "2026-03-01 10:15:30"));
        assertEquals(DateUtils2.parseDate("2026-03-02 00:00:00").getTime(), DateUtils2.latestMillis("2026-03-02 00:00:00", "2026-03-01 10:15:30"));
        // date fields: a picked date and a server date alone
        assertEquals("2026-03-09", DateFormatter.format(2026, Calendar.MARCH, 9));
        // A date-only server value parses to UTC midnight even with the default zone in India, so
        // the stored form ends in 00:00:00.
        assertEquals("2026-03-09 00:00:00", DateUtils2.formatDate(DateFormatter.parseDate("2026-03-09")));
    }

    @Test(expected = android.net.ParseException.class)
    public void aStoredTimeInAnotherFormIsRefused() {
        DateUtils2.parseDate("01/03/2026 10:15");
    }
}
