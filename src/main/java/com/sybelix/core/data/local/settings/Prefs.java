/*
 * Holds process-wide mutable settings as static fields; userName starts null and debug starts off.
 */
package com.sybelix.core.data.local.settings;

public class Prefs {
    public static String userName;
    public static boolean debugEnabled = false;
}
