/*
 * Parses text into Joda DateTimes and prints DateTimes as text, using either a caller's pattern or
 * ISO 8601. Null or blank text parses to null instead of throwing, and a null DateTime prints as
 * "".
 */
package net.parentlink.common;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Parsing and formatting of dates. Blank or unreadable text parses to null, and null formats to
 * an empty string.
 */
public class DateUtil {

    public static DateTime parseDateTime(String text, String pattern, DateTimeZone zone) {
        if (text == null || text.trim().length() == 0) {
            return (null);
        }
        try {
            // forPattern sits inside the try, so a bad pattern also gives null here rather than
            // throwing. The zone applies to text that carries no offset.
            return (DateTimeFormat.forPattern(pattern).withZone(zone).parseDateTime(text.trim()));
        } catch (IllegalArgumentException e) {
            return (null);
        }
    }

    /** Parses an ISO 8601 date or date and time. */
    public static DateTime parseDateTime(String text) {
        if (text == null || text.trim().length() == 0) {
            return (null);
        }
        try {
            // withOffsetParsed keeps the offset written in the text, such as +02:00, instead of
            // converting to the default zone. Date-only text gives midnight.
            return (ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text.trim()));
        } catch (IllegalArgumentException e) {
            return (null);
        }
    }

    public static String formatDateTime(DateTime dateTime, String pattern) {
        // Prints in the DateTime's own zone.
        return (dateTime == null ? "" : DateTimeFormat.forPattern(pattern).print(dateTime));
    }

    public static String formatDateTime(DateTime dateTime, String pattern, DateTimeZone zone) {
        // Converts the instant to the given zone before printing.
        return (dateTime == null ? "" : DateTimeFormat.forPattern(pattern).withZone(zone).print(dateTime));
    }
}
