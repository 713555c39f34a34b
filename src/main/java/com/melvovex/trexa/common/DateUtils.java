/*
 * Converts between Date values and the strings the server and form controls store, always in UTC
 * with a literal Z and the US locale. It also formats dates for display in the device's locale and
 * zone. Writing uses the millisecond form; reading tries that form first and falls back to the
 * form without milliseconds. The day helpers use the default Calendar, so day starts and ends
 * follow the device's time zone.
 */
package com.melvovex.trexa.common;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date conversions: the server's ISO-8601 UTC strings, display formats and day ranges for the lists.
 */
public class DateUtils {
    public static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String UTC_FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * A new instance is made on every call because SimpleDateFormat is not thread-safe. Locale.US
     * keeps the digits ASCII whatever the device language.
     */
    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getUTCString(Date date) {
        // A null date gives a null string.
        return date == null ? null : utcFormat(UTC_FORMAT).format(date);
    }

    /**
     * Accepts the UTC form with or without milliseconds.
     */
    public static Date convertUTCStringToLocaleDate(String utc) throws ParseException {
        // A value ending in seconds and Z, with no fraction, fails the first pattern and is parsed
        // by the second. If both fail, the second ParseException is thrown.
        try {
            return utcFormat(UTC_FORMAT).parse(utc);
        } catch (ParseException e) {
            return utcFormat(UTC_FORMAT_NO_MILLIS).parse(utc);
        }
    }

    /**
     * A date-time control stores its value as getUTCString(date).
     */
    public static Date parsePDFControlDate(String value) throws ParseException {
        return convertUTCStringToLocaleDate(value);
    }

    public static String getSystemDateTime(Date date) {
        if (date == null) return "";
        // Uses the JVM default locale and zone, with a medium date and a short time.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    public static String getSystemFormattedDate(Context context, Date date) {
        if (date == null) return "";
        // Uses the context's settings, so the time part follows the user's 12 or 24 hour choice.
        return android.text.format.DateFormat.getMediumDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    public static String getShortDate(Context context, Date date) {
        if (date == null) return "";
        return android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    public static Date getYesterDay() {
        return addDays(new Date(), -1);
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding to DAY_OF_YEAR rolls over months and years, so minus one on the first day of a
        // year gives the last day of the year before.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR_OF_DAY, not HOUR, so the result is midnight rather than noon.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartOfDay(date));
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        // Next midnight minus one millisecond is the last instant of the same day, 23:59:59.999.
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }
}
