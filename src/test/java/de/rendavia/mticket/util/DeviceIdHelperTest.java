/*
 * Robolectric test of DeviceIdHelper.getDeviceId: a fixed ANDROID_ID is put into secure settings
 * and the returned id must differ from it, and after ANDROID_ID changes, a second call must still
 * return the first id.
 */
package de.rendavia.mticket.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdHelperTest {

    @Test
    public void theSharedProblemAndroidIdIsReplacedAndTheIdIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = DeviceIdHelper.getDeviceId(context);
        assertNotEquals("9774d56d682e549c", id);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        assertEquals(id, DeviceIdHelper.getDeviceId(context));
    }
}
