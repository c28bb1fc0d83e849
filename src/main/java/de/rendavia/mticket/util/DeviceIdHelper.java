package de.rendavia.mticket.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import de.rendavia.mticket.crypto.HashUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper to retrieve the Unique Device ID
 */
public final class DeviceIdHelper {

    /**
     * Computed once per process and not tied to the context, so later calls ignore their argument.
     */
    private static String cachedDeviceId;

    /**
     * This method returns the Unique device id
     *
     * @param context the context to use
     * @return the id of the device
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(final Context context) {
        if (cachedDeviceId == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Known fixed ANDROID_ID shared across many devices, so it cannot identify one device
            // and is replaced.
            final String problemId = "9774d56d682e549c";
            if (androidId == null || androidId.equals(problemId)) {
                String serial = getSerialNumber();

                if (serial != null && serial.length() > 0) {
                    androidId = serial;
                } else {
                    // there isn't really a big chance to be luckier
                    androidId = HashUtils.sha1(Build.MANUFACTURER  + " " + Build.DEVICE + " - '" + Build.MODEL + "'");
                }
            }

            cachedDeviceId = androidId;
        }
        return cachedDeviceId;
    }

    /**
     * @see #getDeviceId(Context)
     * @return a SHA1 hash of the unique ID
     */
    public static String getHashedDeviceId(final Context context) {
        return HashUtils.sha1(getDeviceId(context));
    }

    /**
     * Reads the system property by reflection; any reflection failure leaves null, which the
     * caller treats like an empty serial.
     */
    private static String getSerialNumber() {
        String serialNumber = null;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            serialNumber = (String) get.invoke(systemProperties, "ro.serialno");
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
        }
        return serialNumber;
    }
}
