/*
 * Moves settings from an older preferences file into the store behind SharedPrefStore, then
 * removes the old files. The existence of the legacy XML file under the app's shared_prefs folder
 * is the trigger. When it is found, migrate reads every entry through Android's SharedPreferences
 * and matches each key against the stored keys of LegacyPrefKey. A matched value is written with
 * the typed saver for the mapped MobileShopPrefKey, and unmatched keys are dropped. Both legacy
 * files are deleted afterwards, so later calls find no file and do nothing.
 */
package de.rendavia.mticket.common;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.io.File;
import java.util.Map;

public final class SharedPrefsMigration {
    /**
     * Tag for every log line written by the migration.
     */
    private static final String TAG = "SharedPrefsUpgrade";
    /**
     * Placed between the app data path and a file name, giving the XML file Android keeps for a
     * named preferences set.
     */
    private static final String USER_BASED_SHARED_PREFS_PATH = "/shared_prefs/";

    /**
     * Maps each constant to the key string used in the legacy file. Only some constants are
     * checked in migrate; entries such as logged_in, purchase_in_progress or the collapsed group
     * keys are not carried over.
     */
    public enum LegacyPrefKey {
        CUSTOMER_LANGUAGE("language"),
        TICKEOS_INSTANCE("tickeos_instance"),
        CUSTOMER_LOGIN_TIMESTAMP("login_timestamp"),
        CUSTOMER_LOGGED_IN("logged_in"),
        CUSTOMER_STAY_LOGGED_IN("stay_logged_in"),
        CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN("confirm_logged_in"),
        CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN("confirm_stay_logged_in"),
        CUSTOMER_USERNAME("username"),
        CUSTOMER_PASSWORD("password"),
        CUSTOMER_PURCHASE_CONFIRM_USERNAME("confirm_username"),
        CUSTOMER_PURCHASE_CONFIRM_PASSWORD("confirm_password"),
        LAST_TICKET_SYNC("last_ticket_sync"),
        LAST_PRODUCT_SYNC("last_product_sync"),
        LAST_MANIFEST_SYNC("last_manifest_sync"),
        SERVER_TIME_OFFSET("server_time_offset"),
        LAST_ACTIVE_TAB("last_active_tab"),
        LAST_ACTIVE_PRODUCT_TAB("last_active_product_tab"),
        KEEP_INVALID_TICKETS_SEC("keep_invalid_tickets_in_seconds"),
        KEEP_CURRENT_TICKETS_SEC("keep_current_tickets_in_seconds"),
        COLLAPSED_SERVICE_GROUPS("collapsed_service_groups"),
        COLLAPSED_INFO_GROUPS("collapsed_info_groups"),
        COLLAPSED_PAYMENT_GROUPS("collapsed_payment_groups"),
        COLLAPSED_PRODUCT_GROUPS("collapsed_product_groups"),
        SHOW_VALIDITY_HINT("show_validity_hint"),
        PURCHASE_IN_PROGRESS("purchase_in_progress"),
        ANONYMOUS_TYPE("anonymous_type"),
        DEFAULT_PAYMENT_METHOD_SETTABLE("default_payment_method_settable");
        
        /**
         * Package-visible so migrate can compare entry keys against it directly.
         */
        String storedKey;

        LegacyPrefKey(String key) {
            this.storedKey = key;
        }
    }

    /**
     * Copies the values of the old preferences file into the current preference store
     * and deletes the old preference files afterwards.
     */
    public static void migrate(@NonNull Context context) {
        // Resolves to <app data path>/shared_prefs/mTicketPreferences.xml, the file Android writes
        // for the preferences set named "mTicketPreferences" read below.
        File preferencesFile = getPrefsFile(context, USER_BASED_SHARED_PREFS_PATH, "mTicketPreferences.xml");
        if (preferencesFile.exists()) {
            LogCat.e(TAG, "PrefUpgradeRequired " + preferencesFile.getPath() + " found");
            // Mode 0 is Context.MODE_PRIVATE. getAll returns each value with its stored type, and
            // the casts below expect a fixed type per key. A value of another type throws
            // ClassCastException out of migrate before the delete, so the file stays and the next
            // call retries.
            Map<String, ?> existingPrefs = context.getSharedPreferences("mTicketPreferences", 0).getAll();
            for (Map.Entry<String, ?> entry : existingPrefs.entrySet()) {
                String entryLabel = entry.getKey();
                LogCat.v(TAG, "upgrade Label: " + entryLabel);
                // The checks are separate ifs rather than else-ifs. Since the stored keys are all
                // distinct, an entry matches at most one of them.
                if (entryLabel.equals(LegacyPrefKey.TICKEOS_INSTANCE.storedKey)) {
                    SharedPrefStore.saveString(context, MobileShopPrefKey.TICKEOS_INSTANCE, (String) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.CUSTOMER_LANGUAGE.storedKey)) {
                    SharedPrefStore.saveString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, (String) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.CUSTOMER_LOGIN_TIMESTAMP.storedKey)) {
                    SharedPrefStore.saveLong(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, (Long) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.CUSTOMER_USERNAME.storedKey)) {
                    SharedPrefStore.saveString(context, MobileShopPrefKey.CUSTOMER_USERNAME, (String) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.CUSTOMER_PASSWORD.storedKey)) {
                    SharedPrefStore.saveString(context, MobileShopPrefKey.CUSTOMER_PASSWORD, (String) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.LAST_TICKET_SYNC.storedKey)) {
                    SharedPrefStore.saveLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, (Long) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.LAST_PRODUCT_SYNC.storedKey)) {
                    SharedPrefStore.saveLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, (Long) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.LAST_MANIFEST_SYNC.storedKey)) {
                    SharedPrefStore.saveLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, (Long) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.SERVER_TIME_OFFSET.storedKey)) {
                    SharedPrefStore.saveLong(context, MobileShopPrefKey.SERVER_TIME_OFFSET, (Long) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.LAST_ACTIVE_TAB.storedKey)) {
                    SharedPrefStore.saveString(context, MobileShopPrefKey.LAST_ACTIVE_TAB, (String) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.LAST_ACTIVE_PRODUCT_TAB.storedKey)) {
                    SharedPrefStore.saveString(context, MobileShopPrefKey.LAST_ACTIVE_PRODUCT_TAB, (String) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.KEEP_INVALID_TICKETS_SEC.storedKey)) {
                    SharedPrefStore.saveInteger(context, MobileShopPrefKey.KEEP_INVALID_TICKETS_SEC, (Integer) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.KEEP_CURRENT_TICKETS_SEC.storedKey)) {
                    SharedPrefStore.saveInteger(context, MobileShopPrefKey.KEEP_CURRENT_TICKETS_SEC, (Integer) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.SHOW_VALIDITY_HINT.storedKey)) {
                    SharedPrefStore.saveBoolean(context, MobileShopPrefKey.SHOW_VALIDITY_HINT, (Boolean) entry.getValue());
                }
                // The legacy key "confirm_logged_in" is written to CHECKBOX_CONFIRM_PURCHASE, and
                // "confirm_stay_logged_in" below goes to CUSTOMER_CONFIRMED_PURCHASE.
                if (entryLabel.equals(LegacyPrefKey.CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN.storedKey)) {
                    SharedPrefStore.saveBoolean(context, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, (Boolean) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN.storedKey)) {
                    SharedPrefStore.saveBoolean(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE, (Boolean) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.CUSTOMER_STAY_LOGGED_IN.storedKey)) {
                    SharedPrefStore.saveBoolean(context, MobileShopPrefKey.CHECKBOX_LOGIN, (Boolean) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.DEFAULT_PAYMENT_METHOD_SETTABLE.storedKey)) {
                    SharedPrefStore.saveBoolean(context, MobileShopPrefKey.DEFAULT_PAYMENT_METHOD_SETTABLE, (Boolean) entry.getValue());
                }
                if (entryLabel.equals(LegacyPrefKey.ANONYMOUS_TYPE.storedKey)) {
                    SharedPrefStore.saveString(context, MobileShopPrefKey.ANONYMOUS_TYPE, (String) entry.getValue());
                }
            }
            // Reached only after every entry has been handled without an exception, so values are
            // copied before their source disappears.
            deleteFile(preferencesFile);
            // This second legacy file is deleted without its contents being read; deleteFile does
            // nothing if it is absent.
            File legacyPrefsFile = getPrefsFile(context, USER_BASED_SHARED_PREFS_PATH, "TickeosPreferences.xml");
            deleteFile(legacyPrefsFile);
        }
    }

    private static File getPrefsFile(Context context, String sharedPrefsPath, String preferenceName) {
        // Plain string concatenation, so the result depends on the exact form of the app data
        // path.
        return new File(DeviceInfo2.getAppDataPath(context) + sharedPrefsPath + preferenceName);
    }

    private static void deleteFile(File file) {
        // Short-circuiting means delete is only tried on an existing file, so a missing file is
        // not logged. A failed delete is only logged, and migration will run again on the next
        // call.
        if (file != null && file.exists() && !file.delete()) {
            LogCat.e(TAG, "Failed to delete old SharedPreferences File.");
        }
    }
}
