package in.dorsanex.common;

import android.net.ParseException;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times as the app stores them in its database and settings: "yyyy-MM-dd HH:mm:ss" in UTC, the
 * form SQLite's DATETIME() uses, so stored values sort and compare as text. Day bounds are the
 * device's local days, expressed in that stored form.
 */
public class DateUtils2 {
    public static final String DB_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static SimpleDateFormat local(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }

    /** Null for null or empty text; text in another form throws android.net.ParseException. */
    public static Date parseDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return utc(DB_PATTERN).parse(value);
        } catch (java.text.ParseException e) {
            throw new ParseException("Unparseable stored time: " + value, e);
        }
    }

    public static String formatDate(Date date) {
        return date == null ? null : utc(DB_PATTERN).format(date);
    }

    public static String formatDate(long millis) {
        return formatDate(new Date(millis));
    }

    public static String now() {
        return formatDate(new Date());
    }

    public static Date currentDate() {
        return new Date();
    }

    /** Local midnight of the day daysAgo days before the calendar's day (negative: after). */
    public static String formatDayStart(Calendar from, int daysAgo) {
        Calendar c = (Calendar) from.clone();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return formatDate(c.getTime());
    }

    public static String formatDayStart(int daysAgo) {
        return formatDayStart(Calendar.getInstance(), daysAgo);
    }

    /** 23:59:59 local time of the day daysAgo days before today. */
    public static String formatDayEnd(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        return formatDate(c.getTime());
    }

    /** Local date ("yyyy-MM-dd", the form of date field values) days days before today. */
    public static String getRangeStart(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return local("yyyy-MM-dd").format(c.getTime());
    }

    /** Local date ("yyyy-MM-dd") days days after today. */
    public static String getRangeEnd(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return local("yyyy-MM-dd").format(c.getTime());
    }

    /** A stored time rewritten in the device's time zone, same pattern. */
    public static String convertDate(String stored) {
        return local(DB_PATTERN).format(parseDate(stored));
    }

    /** A date-time field value as the server sends it (epoch milliseconds) in the stored form. */
    public static String convertRemoteDateTime(String epochMillis) {
        return formatDate(Long.parseLong(epochMillis.trim()));
    }

    /** The current local time of day, "HH:mm". */
    public static String nowTime() {
        return local("HH:mm").format(new Date());
    }

    /** The local time of day ("HH:mm") of a stored time; null when there is none. */
    public static String extractTime(String stored) {
        Date date = parseDate(stored);
        return date == null ? null : local("HH:mm").format(date);
    }

    /** A stored time as local "yyyy-MM-dd HH:mm"; null when there is none. */
    public static String toLocalDateTime(String stored) {
        Date date = parseDate(stored);
        return date == null ? null : local("yyyy-MM-dd HH:mm").format(date);
    }

    /** The later of two stored times in epoch milliseconds; an empty one counts as 0. */
    public static long latestMillis(String first, String second) {
        Date a = parseDate(first);
        Date b = parseDate(second);
        return Math.max(a == null ? 0 : a.getTime(), b == null ? 0 : b.getTime());
    }

    /** Drops the cached default zone so that the next local calculation uses the device's. */
    public static void refreshTimeZone() {
        TimeZone.setDefault(null);
    }
}
