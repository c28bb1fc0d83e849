/*
 * Wraps the fused location client to request high-accuracy updates every 5000 ms, at fastest 3000
 * ms, and hands the first location of each result, converted, to update.
 */
package net.belteria.common.util

import android.annotation.SuppressLint
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

internal class SystemLocationProviderImpl(
    context: Context,
    val update: (SystemLocation) -> Unit
) {

    private var isRunning = false

    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context.ctx)

    private val locationRequest = LocationRequest.create().apply {
        interval = 5000
        fastestInterval = 3000
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    private var locationCallback = object : LocationCallback() {

        override fun onLocationResult(locationResult: LocationResult) {
            // Drops results still delivered after stop, since isRunning is cleared before the
            // updates are removed.
            if (!isRunning) return
            logger.trace { "onLocationResult: locationResult is $locationResult" }
            locationResult ?: return
            // The loop breaks after its first element, so only one location per result reaches
            // update, and an empty result calls nothing.
            for (location in locationResult.locations) {
                // only use the first location
                val ourLocation = location.toSystemLocation()
                update(ourLocation)
                break
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        isRunning = true
        // The same callback object must reach removeLocationUpdates in stop for the request to be
        // unregistered.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    fun stop() {
        isRunning = false
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }
}
