/*
 * Declares the contract for a tracking controller: starting, stopping, pausing and resuming from
 * earlier events, notifying listeners of each Event, toggling individual data providers, and
 * looking up nearby stops.
 */
package net.belteria.tracking

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context

interface Controller {

	interface Listener {
		fun onUpdate(event: Event)
	}

	enum class Provider {
		Location,
		StopInfo,
		RouteInfo,
		VehicleInfo,
		AltitudeInfo
	}

	val context: Context

	fun start()
	fun start(event: Event)
	fun stop()
	fun stop(event: Event)
	fun pause()
	fun resumeTracking(previousEvents: List<Event>)

	fun addListener(listener: Listener)
	fun removeListener(listener: Listener)

	fun isRunning(): Boolean
	fun setProviderStatus(type: Provider, enabled: Boolean)

	/**
	 * Both lookups return up to num stops, defaulting to five.
	 */
	fun getNearbyStops(wgs84: Coordinate, num: Int = 5): List<Event.StopInfo>
	fun getNearbyStops(mrcv: Coordinate2d, num: Int = 5): List<Event.StopInfo>
}
