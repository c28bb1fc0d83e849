/*
 * Tests SystemLocationProvider's filtering of fixes and the Permissions helpers. Fixes are fed
 * straight into onUpdate as SystemLocation values converted from Android Locations, with times set
 * relative to the wall clock. The listener records which fixes become LocationUpdate events, and
 * currentLocation is then checked against fix age. The permission test moves from no grant, to a
 * fine location grant with an Activity to request through, to switching the location setting on
 * the shadow LocationManager.
 */
package net.belteria.tracking

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import java.util.Date
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.Permissions
import net.belteria.common.util.SystemLocation
import net.belteria.common.util.concurrent.runBlocking
import net.belteria.common.util.toSystemLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Play services' fused location gives no fixes under Robolectric, so these tests start after it:
 * with the Android Location it would deliver, and with the permission checks around it.
 */
@RunWith(RobolectricTestRunner::class)
class LocationTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aFixBecomesALocationEventWhenItMovedAgedOrImproved() {
        val events = mutableListOf<Event>()
        val provider = SystemLocationProvider(Context(app))
        provider.addListener(object : Provider.Listener {
            override fun onProviderUpdate(provider: Provider, event: Event) {
                events.add(event)
            }
        })
        // Fix times are set relative to the real clock because currentLocation judges age against
        // the present time.
        val now = System.currentTimeMillis()
        fun fix(lat: Double, accuracy: Float, secondsAgo: Int) = Location("fused").apply {
            latitude = lat
            longitude = 7.4653
            this.accuracy = accuracy
            time = now - secondsAgo * 1000L
        }.toSystemLocation()

        provider.onUpdate(fix(51.5136, 20f, 30))
        provider.onUpdate(fix(51.51361, 20f, 28)) // 1 m, 2 s later: dropped
        provider.onUpdate(fix(51.5137, 20f, 26)) // 11 m away
        provider.onUpdate(fix(51.5137, 20f, 15)) // 11 s later
        provider.onUpdate(fix(51.5137, 8f, 14)) // more accurate

        // Of the five fixes, four pass; only the 1 m move 2 s after the first is dropped.
        assertEquals(listOf(20, 20, 20, 8), events.map { it.location!!.accuracy })
        // The source is "gps" even though the Android Location came from the "fused" provider.
        assertTrue(events.all { it.action == Event.Action.LocationUpdate && it.location!!.source == "gps" })
        assertEquals(Coordinate(51.5137, 7.4653), events.last().location!!.wgs84)
        // the last fix is 15 s old (its time was kept, as it did not move): still current
        assertEquals(8, provider.currentLocation()!!.accuracy)
        // This fix moved far and is 25 s old. It replaces the current one, and currentLocation
        // then gives null, so the age limit lies between 15 s and 25 s.
        provider.onUpdate(SystemLocation(Coordinate(51.6, 7.4653), 5.0, timeStamp = DateTime(Date(now - 25_000))))
        assertNull(provider.currentLocation())
    }

    @Test
    fun locationPermissionsFollowTheGrantsAndTheLocationSetting() {
        val context = Context(app)
        assertFalse(Permissions.hasLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE))
        // no Activity to ask through
        assertFalse(runBlocking { Permissions.requestLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE) })

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(Permissions.hasLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE))
        // A fine location grant alone does not count as ALWAYS.
        assertFalse(Permissions.hasLocationPermission(context, Permissions.LocationPermission.ALWAYS))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With an Activity context and the permission already granted, the request succeeds.
        assertTrue(runBlocking { Permissions.requestLocationPermission(Context(activity), Permissions.LocationPermission.WHEN_IN_USE) })

        // isLocationServiceEnabled follows the device location setting, checked both off and on.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertFalse(Permissions.isLocationServiceEnabled(context))
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        assertTrue(Permissions.isLocationServiceEnabled(context))
    }
}
