/*
 * Writes to the Android log; only e and the two stackTrace methods produce output, through print,
 * which splits long messages into pieces.
 */
package de.rendavia.mticket.common;

import android.os.Bundle;
import android.util.Log;

public class LogCat {
    public static final boolean DEBUG = false;
    private static final boolean PRINT_LONG_MSGS = true;

    private LogCat() {
    }

    public static String formatBundle(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        bundle.get("");
        return bundle.toString();
    }

    private static void print(int i, String formattedText, String msg) {
        if (msg == null) {
            return;
        }
        // Messages over 4000 characters go out in pieces. Each piece ends before the last line
        // break in its first 4000 characters, and that break is dropped; with no break the cut is
        // at 4000. E.g. 9000 characters with no break print as 4000, 4000 and 1000.
        while (msg.length() > 4000) {
            String partMsg = msg.substring(0, 4000);
            int newlineIndex = partMsg.lastIndexOf(10);
            int newMsgStartIndex = 4000;
            if (newlineIndex >= 0) {
                newMsgStartIndex = newlineIndex + 1;
                partMsg = partMsg.substring(0, newlineIndex);
            }
            Log.println(i, formattedText, partMsg);
            msg = msg.substring(newMsgStartIndex);
        }
        Log.println(i, formattedText, msg);
    }

    public static void v(String logTag, String msg) {
    }

    public static void d(String logTag, String msg) {
    }

    public static void i(String logTag, String msg) {
    }

    public static void w(String logTag, String msg) {
    }

    public static void e(String logTag, String msg) {
        print(6, logTag, msg);
    }

    public static void stackTrace(String logTag, Throwable exception) {
        // Logged at a different priority from e; the trace text comes from
        // Log.getStackTraceString.
        print(5, logTag, Log.getStackTraceString(exception));
    }

    public static void stackTrace(String logTag, String text, Throwable exception) {
        print(5, logTag, text + ":\n" + Log.getStackTraceString(exception));
    }
}
