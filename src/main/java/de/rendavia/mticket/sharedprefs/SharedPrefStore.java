/*
 * Static helpers that read and write app settings in one private preferences file, storing every
 * value as an encrypted string. Long, integer and boolean values are turned into text with
 * String.valueOf before saving and parsed back after loading. Each encryption or decryption uses a
 * ContextSecretProvider built from the context and the key's name. With a null context, writes
 * store nothing and log an error, and reads return false or the given default.
 */
package de.rendavia.mticket.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.crypto.ContextSecretProvider;
import de.rendavia.mticket.crypto.StringCrypto;

public final class SharedPrefStore {

    /**
     * Name of the single preferences file behind every method here.
     */
    private static String prefsName = "mTicketPrefs";

    private static SharedPreferences getPrefs(@NonNull Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(@NonNull Context context) {
        return getPrefs(context).edit();
    }

    /**
     * Checks only that an entry exists, not that it decrypts.
     */
    public static boolean hasValue(Context context, MobileShopPrefKey prefKey) {

        return (context != null && getPrefs(context).contains(prefKey.getKey()));

    }

    public static void saveString(Context context, MobileShopPrefKey prefKey, String value) {

        if (context != null) {
            String encryptedValue = StringCrypto.encrypt(value,
                    new ContextSecretProvider(
                            context,
                            prefKey.getKey()
                    )
            );

            // commit writes synchronously on the calling thread, so the value is on disk when this
            // returns.
            getEditor(context).putString(prefKey.getKey(), encryptedValue).commit();
        } else {
            LogCat.e("SharedPrefs", "saveString called with context == null");
        }
    }

    /**
     * A null Long becomes the text "null" through String.valueOf and is stored encrypted like any
     * other string.
     */
    public static void saveLong(Context context, MobileShopPrefKey prefKey, Long value) {

        saveString(context, prefKey, String.valueOf(value));

    }

    public static void saveInteger(Context context, MobileShopPrefKey prefKey, Integer value) {

        saveString(context, prefKey, String.valueOf(value));

    }

    public static void saveBoolean(Context context, MobileShopPrefKey prefKey, Boolean value) {

        saveString(context, prefKey, String.valueOf(value));

    }

    public static String loadString(Context context, MobileShopPrefKey prefKey, String defaultValue) {

        if (context == null) {
            return defaultValue;
        }

        // The default doubles as the marker for a missing entry: getString returns it when the key
        // is absent, and a stored text equal to it is also returned without decryption.
        String encryptedValue = getPrefs(context).getString(prefKey.getKey(), defaultValue);

        // Example: loadLong with default 0 passes "0"; with no entry getString yields "0", this
        // test fails and "0" is returned for parsing.
        if (encryptedValue != null && !encryptedValue.equals(defaultValue)) {
            return StringCrypto.decrypt(encryptedValue,
                    new ContextSecretProvider(
                            context,
                            prefKey.getKey()
                    )
            );
        }

        return defaultValue;
    }

    public static Long loadLong(Context context, MobileShopPrefKey prefKey, long defaultValue) {

        // Long.valueOf throws NumberFormatException when the decrypted text is not numeric.
        return Long.valueOf(loadString(context, prefKey, String.valueOf(defaultValue)));

    }

    public static Integer loadInteger(Context context, MobileShopPrefKey prefKey, int defaultValue) {

        String stringValue = loadString(context, prefKey, String.valueOf(defaultValue));

        // Any text that does not parse as an int falls back to the given default.
        try {
            return Integer.valueOf(stringValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }

    }

    public static boolean loadBoolean(Context context, MobileShopPrefKey prefKey, boolean defaultValue) {

        // parseBoolean yields true only for "true" in any letter case; any other text reads as
        // false, not as the default.
        return Boolean.parseBoolean(loadString(context, prefKey, String.valueOf(defaultValue)));

    }

    public static void removeValue(Context context, MobileShopPrefKey prefKey) {
        if (context != null) {
            // After removal, later loads return their defaults.
            getEditor(context).remove(prefKey.getKey()).commit();
        } else {
            LogCat.e("SharedPrefs", "removeValue called with context == null");
        }

    }
}
