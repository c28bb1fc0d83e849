package de.rendavia.mticket.util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Helper method for string format conversion.
 */
public final class DateFormatConverter {

    // Maps Formatter style date conversions to SimpleDateFormat patterns
    private static final Map<String, String> CONVERSIONS;
    static {
        Map<String, String> conversions = new HashMap<>();
        conversions.put("%tA", "EEEE");    /* Full weekday name */
        conversions.put("%ta", "EEE");     /* Abbreviated weekday name */
        conversions.put("%tB", "MMMM");    /* Full month name */
        conversions.put("%tb", "MMM");     /* Abbreviated month name */
        conversions.put("%th", "MMM");     /* Same as %tb */
        // An empty target removes the conversion from the pattern, so century and nanoseconds
        // print nothing.
        conversions.put("%tC", "");        /* 2 digit century */
        conversions.put("%td", "dd");      /* Day of the month, 2 digits, leading zeros */
        conversions.put("%te", "d");       /* Day of the month, 1 or 2 digits, no leading zeros */
        conversions.put("%tD", "MM/dd/yy"); /* Dip = %tm/%td/%ty */
        conversions.put("%tF", "yyyy-MM-dd"); /* ISO 8601 date format */
        conversions.put("%tj", "DDD");     /* Day of the year, 3 digits, leading zeros */
        conversions.put("%tm", "MM");      /* Month */
        conversions.put("%tw", "ww");      /* Week in the year */
        conversions.put("%tY", "yyyy");    /* 4 digit year, leading zeros */
        conversions.put("%ty", "yy");      /* 2 digits year, leading zeros */
        conversions.put("%tH", "HH");      /* 24 hour, leading zeros */
        conversions.put("%tI", "hh");      /* 12 hour, leading zeros */
        conversions.put("%tk", "H");       /* 24 hour, no leading zeros */
        conversions.put("%tl", "h");       /* 12 hour, no leading zeros */
        conversions.put("%tM", "mm");      /* Minute within the hour, leading zeros */
        conversions.put("%tS", "ss");      /* Seconds within the minute, leading zeros */
        conversions.put("%tL", "SSS");     /* Milliseconds within the second */
        conversions.put("%tN", "");        /* Nanoseconds within the second (NOT SUPPORTED) */
        conversions.put("%tp", "a");       /* am or pm */
        conversions.put("%Tp", "a");       /* Alias of %tp */
        conversions.put("%tz", "Z");       /* Time zone offset from GMT */
        conversions.put("%tZ", "z");       /* Time zone name/abbreviation */
        conversions.put("%tR", "HH:mm");   /* Fmt = %tH:%tM */
        conversions.put("%tT", "HH:mm:ss"); /* Fmt = %tH:%tM:%tS */
        conversions.put("%tr", "hh:mm:ss a"); /* Fmt = %tI:%tM:%tS %Tp */
        CONVERSIONS = Collections.unmodifiableMap(conversions);
    }

    /**
     * Formats a date with the given format.
     *
     * @param date the {@link Date} to format
     * @param format the format with Formatter style date conversions
     * @param locale local time setting
     *
     * @return the formatted date as {@link String}
     */
    public static String format(final Date date, final String format, final Locale locale) {
        SimpleDateFormat dateFormat = createFormat(format, locale);
        return dateFormat.format(date);
    }

    /**
     * This method creates a standard {@link SimpleDateFormat}
     * object from a format with Formatter style date conversions.
     *
     * <em>Please Note</em>: the returned SimpleDateFormat isn't
     * thread safe.
     *
     * @param format a format with Formatter style date conversions like "%td.%tm.%tY"
     * @param locale local time setting
     *
     * @return a new {@link SimpleDateFormat}
     */

    public static SimpleDateFormat createFormat(final String format, final Locale locale) {
        // format and run pattern conversion
        final String conv = convertPattern(format);
        return new SimpleDateFormat(conv, locale);
    }

    // Replaces every known conversion in the pattern
    private static String convertPattern(final String fmt) {
        // Text outside the conversions is passed through unquoted, so letters in it become
        // SimpleDateFormat fields; for example "%td.%tm.%tY" becomes "dd.MM.yyyy".
        String fmts = fmt;
        for (String key : CONVERSIONS.keySet()) {
            if (fmts.contains(key)) {
                fmts = fmts.replaceAll(key, CONVERSIONS.get(key));
            }
        }

        return fmts;
    }
}
