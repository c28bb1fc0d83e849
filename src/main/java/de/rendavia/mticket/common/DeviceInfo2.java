/*
 * Static helpers that report device facts: a thread pool size derived from memory class and CPU
 * count, the app's data directory, network reachability and build strings.
 */
package de.rendavia.mticket.common;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public final class DeviceInfo2 {
    /**
     * -1 marks a value not yet computed; once set, each value is kept for the life of the process.
     */
    private static int cpuCount = -1;
    private static int memoryClass = -1;
    private static int threadPoolSize = -1;

    public static int getThreadPoolSize(Context context) {
        if (threadPoolSize < 0) {
            if (memoryClass < 0) {
                memoryClass = ((ActivityManager) context.getSystemService("activity")).getMemoryClass();
            }
            // A memory class of 32 or less gives a single thread; otherwise the count is cores
            // plus one, e.g. memory class 64 on 4 cores gives 5.
            if (memoryClass <= 32) {
                threadPoolSize = 1;
            } else {
                if (cpuCount < 0) {
                    cpuCount = Runtime.getRuntime().availableProcessors();
                }
                threadPoolSize = cpuCount + 1;
            }
        }
        return threadPoolSize;
    }

    public static String getAppDataPath(Context context) {
        // The parent of the files directory, which is the app's own data folder.
        return context.getApplicationContext().getFilesDir().getParentFile().getPath();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isAvailable() && ni.isConnectedOrConnecting()) {
            return true;
        }
        // If the active network does not qualify, any other network that is available and
        // connected or connecting still counts.
        for (NetworkInfo nw : cm.getAllNetworkInfo()) {
            if (nw.isAvailable() && nw.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL + " (" + Build.DEVICE + ")";
    }

    public static String getDisplayBuild() {
        return Build.DISPLAY;
    }

    public static String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")";
    }

}
