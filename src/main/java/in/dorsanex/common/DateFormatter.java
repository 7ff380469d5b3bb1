package in.dorsanex.common;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import in.dorsanex.effortplus.AppUtils;

/**
 * Times as the server's JSON and query parameters carry them: ISO 8601 in UTC,
 * "yyyy-MM-dd'T'HH:mm:ss'Z'" (dates alone as "yyyy-MM-dd").
 */
public class DateFormatter {
    public static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Reads "yyyy-MM-dd'T'HH:mm:ss", with or without fractional seconds and a trailing "Z", or a
     * date alone ("yyyy-MM-dd", UTC midnight). Other text throws android.net.ParseException.
     */
    public static Date parseDate(String value) {
        String text = value.trim();
        if (text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1);
        }
        int dot = text.indexOf('.');
        if (dot > 0) {
            text = text.substring(0, dot);
        }
        try {
            if (text.length() == 10) {
                return utc("yyyy-MM-dd").parse(text);
            }
            return utc("yyyy-MM-dd HH:mm:ss").parse(text.replace('T', ' '));
        } catch (ParseException e) {
            throw new android.net.ParseException("Unparseable server time: " + value, e);
        }
    }

    public static String format(Date date) {
        return date == null ? null : utc(SERVER_PATTERN).format(date);
    }

    /** A stored time (DateUtils2 form) in the server's form. */
    public static String toServerFormat(String stored) {
        return format(DateUtils2.parseDate(stored));
    }

    /** A date field value, "yyyy-MM-dd", from a date picker's year, 0-based month and day. */
    public static String format(int year, int month, int dayOfMonth) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
    }

    /** The picked date in the date format the settings choose. */
    public static String formatForDisplay(Context context, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, dayOfMonth);
        return AppUtils.getDateFormat(context).format(c.getTime());
    }
}
