/*
 * Small conversions: formatting with no locale and turning bytes into text through a 16-entry
 * digit table.
 */
package de.rendavia.mticket.common;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public final class ConvertUtils {
    private static final byte[] HEX_DIGITS = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};

    public static String formatCalendars(String format, Calendar ... firstTimeOfWeek) {
        // A null Locale means no localization is applied; the calendars become the format
        // arguments.
        return String.format(null, format, firstTimeOfWeek);
    }

    public static String toHexString(byte[] array) {
        byte[] value = new byte[array.length * 2];
        int index = 0;
        for (byte b : array) {
            int valueByte = b & 0xff;
            // Each byte gives two table entries, high four bits first, so the output is twice the
            // input length.
            value[index++] = HEX_DIGITS[valueByte >>> 4];
            value[index++] = HEX_DIGITS[valueByte & 0xf];
        }
        String messageString = null;
        try {
            messageString = new String(value, "UTF-8");
        } catch (UnsupportedEncodingException exc) {
            LogCat.stackTrace("ConvertUtils", exc.getMessage(), exc);
        }
        return messageString;
    }
}
