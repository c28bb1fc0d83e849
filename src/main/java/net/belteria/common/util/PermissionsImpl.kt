/*
 * Maps a location permission level to the Android runtime permissions behind it, checks them, asks
 * the user for the missing ones and reads whether the device's location setting is on.
 * requestLocationPermissionImpl first checks through hasLocationPermissionImpl. On Android 11 and
 * later it asks for ALWAYS in two steps, calling itself for WHEN_IN_USE first. It then polls that
 * same check every half second, since the dialog's answer goes to the Activity and not to this
 * function.
 */
package net.belteria.common.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.delay

/**
 * DENIED needs no permission, so its list is empty and all() on it makes hasLocationPermissionImpl
 * true. Background location is a separate permission from Android 10 (Q) on; below that, fine
 * location stands for ALWAYS too.
 */
private fun permissionsFor(permission: Permissions.LocationPermission): List<String> = when (permission) {
    Permissions.LocationPermission.DENIED -> emptyList()
    Permissions.LocationPermission.WHEN_IN_USE -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    Permissions.LocationPermission.ALWAYS ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else listOf(Manifest.permission.ACCESS_FINE_LOCATION)
}

/** True when every Android permission behind [permission] is granted. */
internal fun hasLocationPermissionImpl(context: Context, permission: Permissions.LocationPermission): Boolean =
    permissionsFor(permission).all {
        ContextCompat.checkSelfPermission(context.ctx, it) == PackageManager.PERMISSION_GRANTED
    }

/**
 * Asks the user through the system dialog, which needs an Activity as context, and waits up to a
 * minute for the answer. Without an Activity nothing can be asked and the current state is returned.
 */
internal suspend fun requestLocationPermissionImpl(context: Context, permission: Permissions.LocationPermission): Boolean {
    if (hasLocationPermissionImpl(context, permission)) return true
    val activity = context.ctx as? Activity ?: return false
    // From Android 11 (R) background location is only granted once foreground location is held, so
    // WHEN_IN_USE is requested first; a refusal there returns false without asking for more.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permission == Permissions.LocationPermission.ALWAYS &&
        !requestLocationPermissionImpl(context, Permissions.LocationPermission.WHEN_IN_USE)) return false
    // Only permissions not yet granted go to the dialog; for ALWAYS with fine location already
    // held, that leaves just background location.
    val missing = permissionsFor(permission).filter {
        ContextCompat.checkSelfPermission(context.ctx, it) != PackageManager.PERMISSION_GRANTED
    }
    // The request code 0 is never read here; the outcome is found by the polling below.
    ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 0)
    // 120 checks 500 ms apart give the user up to 60 seconds; the first check that passes returns
    // true at once.
    repeat(120) {
        delay(500)
        if (hasLocationPermissionImpl(context, permission)) return true
    }
    return hasLocationPermissionImpl(context, permission)
}

/**
 * Reads the device's location switch through the system LocationManager; it says nothing about
 * permissions.
 */
internal fun isLocationServiceEnabledImpl(context: Context): Boolean {
    val locationManager = context.ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
    return LocationManagerCompat.isLocationEnabled(locationManager)
}
