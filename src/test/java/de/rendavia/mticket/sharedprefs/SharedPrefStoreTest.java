/*
 * Checks that SharedPrefStore writes values to the mTicketPrefs preferences in a form other than
 * the plain text, and reads them back under the same key. A raw value copied under another key
 * does not load as the original, and a key that was never written returns the default the caller
 * gives.
 */
package de.rendavia.mticket.sharedprefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefStoreTest {

    @Test
    public void valuesAreStoredEncryptedUnderTheirKeyAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefStore.saveString(context, MobileShopPrefKey.CATEGORIES_TREE, "{\"b\":[]}");

        // Reads the raw stored string directly, without SharedPrefStore, to see what is actually
        // stored.
        String raw = context.getSharedPreferences("mTicketPrefs", Context.MODE_PRIVATE)
                .getString(MobileShopPrefKey.CATEGORIES_TREE.getKey(), null);
        assertNotEquals("{\"b\":[]}", raw);
        assertEquals("{\"b\":[]}", SharedPrefStore.loadString(context, MobileShopPrefKey.CATEGORIES_TREE, "{}"));

        // a value copied under another key does not decrypt there
        context.getSharedPreferences("mTicketPrefs", Context.MODE_PRIVATE).edit()
                .putString(MobileShopPrefKey.AUTH_TYPE.getKey(), raw).commit();
        // Loading the copied value under AUTH_TYPE must not give back the plain text.
        assertNotEquals("{\"b\":[]}", SharedPrefStore.loadString(context, MobileShopPrefKey.AUTH_TYPE, "NONE"));
        // A key with nothing stored returns the caller's default, here "{}", unchanged.
        assertEquals("{}", SharedPrefStore.loadString(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, "{}"));
    }
}
