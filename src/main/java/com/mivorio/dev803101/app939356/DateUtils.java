/*
 * Formats and parses times in one fixed UTC pattern whose fields are zero-padded and run from year
 * down to millisecond, so comparing the strings compares the times.
 */
package com.mivorio.dev803101.app939356;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times as stored in the YouTube tables: UTC with milliseconds, in a format that sorts as text.
 */
public final class DateUtils {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private DateUtils() {
    }

    private static SimpleDateFormat format() {
        // SimpleDateFormat keeps its parse state in the instance, so each call gets its own
        // formatter; Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getCurrentTime() {
        return format().format(new Date());
    }

    // Null when the text is not a time in that format.
    public static Date parseTime(String time) {
        try {
            return format().parse(time);
        } catch (ParseException e) {
            return null;
        }
    }
}
