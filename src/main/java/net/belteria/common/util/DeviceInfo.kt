package net.belteria.common.util

import android.content.pm.PackageManager
import android.os.Build

/**
 * Important information about the device this app is running on.
 */
class DeviceInfo @Throws(PackageManager.NameNotFoundException::class) constructor(context: Context) {
    /**
     * Gets operating system name of the device we're running on.
     */
    val name: String = "Android"

    /**
     * Gets operating system version of the device we're running on.
     */
    val version: String = Build.VERSION.RELEASE

    /**
     * Gets manufacturer and model name of the device the application is currently running on.
     */
    val deviceName: String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * Gets the application name, taken from the application label.
     */
    val appName: String

    /**
     * Gets the application version of the application.
     */
    val appVersion: String = context.ctx.packageManager.getPackageInfo(context.ctx.packageName, 0).versionName!!

    /**
     * appName is assigned here rather than at its declaration because the label source depends on
     * labelRes; Kotlin requires every path to set it exactly once.
     */
    init {
        context.ctx.applicationInfo.let { applicationInfo ->
            appName = when (val stringId = applicationInfo.labelRes) {
                // A labelRes of 0 means the label is a plain string, not a resource, so it is read
                // from nonLocalizedLabel instead of getString.
                0 -> applicationInfo.nonLocalizedLabel.toString()
                else -> context.ctx.getString(stringId)
            }
        }
    }
}
