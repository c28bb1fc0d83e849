/*
 * Watches the background location permission and calls the callback only when it flips, reporting
 * ALWAYS or DENIED; stop() cancels the polling.
 */
package net.belteria.common.util

import net.belteria.common.util.concurrent.Timer

class LocationPermissionChangedNotifier(
    val context: Context,
    val callback: (Permissions.LocationPermission) -> Unit
) {

    /**
     * Read at construction, so no callback fires for the starting state, only for later changes.
     */
    private var oldPermission: Boolean = hasLocationPermissionImpl(context, Permissions.LocationPermission.ALWAYS)

    // Polls the permission every minute and reports changes
    private var timer = Timer("Location Permission", 60000, {
        val hasLocationPermission = hasLocationPermissionImpl(this.context, Permissions.LocationPermission.ALWAYS)
        if (oldPermission != hasLocationPermission) {
            this.callback.invoke(boolToPermission(hasLocationPermission))
            // Stored after the callback, so each change is reported once.
            oldPermission = hasLocationPermission
        }
        true
    })

    fun stop() {
        timer.cancel()
    }

    /**
     * WHEN_IN_USE is never produced here, because only the ALWAYS check is polled.
     */
    private fun boolToPermission(b: Boolean): Permissions.LocationPermission {
        return if (b)
            Permissions.LocationPermission.ALWAYS
        else
            Permissions.LocationPermission.DENIED
    }
}
