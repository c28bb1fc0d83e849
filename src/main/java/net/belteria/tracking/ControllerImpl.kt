/*
 * Relays events from five providers to its own listeners and starts, stops or resumes those
 * providers together. It registers itself with each provider when constructed and routes every
 * provider update through `onProviderUpdate`. That method drops events while not running and drops
 * `LocationUnknown` events. `sendEvent` stamps each event with the current time and delivers it
 * under a lock on `this`. Starting sets the running flag before providers start, while stopping
 * halts providers before the flag is cleared. Stop lookups convert provider records into
 * `Event.StopInfo`.
 */
package net.belteria.tracking

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.UUID

internal class ControllerImpl(
    private val locationProvider: FusedLocationProvider,
    private val stopInfoProvider: net.belteria.tracking.stopInfo.Provider,
    private val linkInfoProvider: net.belteria.tracking.linkInfo.Provider,
    private val ivantoProvider: net.belteria.tracking.vehicleInfo.ivanto.Provider,
    private val barometricProvider: net.belteria.tracking.barometer.Provider,
    override val context: Context,
) : net.belteria.tracking.Provider.Listener, Controller {

    companion object

    /**
     * The getter is renamed on the JVM so it does not clash with the `isRunning()` override.
     */
    @get:JvmName("isRunningNow") private var isRunning = false

    /**
     * Guarded by `synchronized(this)` and kept free of duplicates.
     */
    private val listeners = ArrayList<Controller.Listener>()
    private val logger = Logging.logger("Tracking")
    /**
     * `start`, `stop` and `resumeTracking` walk this list in order, location first and barometer
     * last.
     */
    private val providers = listOf(
        locationProvider,
        stopInfoProvider,
        linkInfoProvider,
        ivantoProvider,
        barometricProvider
    )

    /**
     * Once registered, updates reach `onProviderUpdate` at any time, and only the `isRunning`
     * check keeps them from listeners before a start.
     */
    init {
        providers.forEach { provider ->
            provider.addListener(this)
        }
    }

    private fun sendEvent(e: Event) {
        // Replaces whatever time the provider set with the delivery time.
        val event = e.copy(
            datetime = DateTime(),
        )
        // Listeners run while the lock is held. A listener that adds or removes listeners inside
        // `onUpdate` would change the list during iteration.
        synchronized(this) {
            listeners.forEach { l ->
                l.onUpdate(event = event)
            }
        }
    }

    /**
     * Add a listener
     */
    override fun addListener(listener: Controller.Listener) {
        synchronized(this) {
            // Adding the same listener twice is ignored, so it receives each event once.
            if (listeners.contains(listener).not()) {
                listeners.add(listener)
            }
        }
    }

    override fun removeListener(listener: Controller.Listener) {
        synchronized(this) {
            listeners.remove(listener)
        }
    }

    override fun isRunning(): Boolean {
        return isRunning
    }

    override fun start() {
        start(Event(action = Event.Action.Start, id = UUID.random()))
    }

    /**
     * Start the service
     */
    override fun start(event: Event) {
        // Set before providers start so updates they emit during `start()` already pass the
        // running check.
        isRunning = true
        sendEvent(event)
        providers.forEach { provider ->
            provider.start()
        }
    }

    /**
     * Resume tracking with previous events
     */
    override fun resumeTracking(previousEvents: List<Event>) {
        logger.debug { "Resume Tracking with events:\n$previousEvents" }
        // Providers receive the old events before they are started, so they start from restored
        // state.
        setUpProvidersWithPreviousEvents(previousEvents)
        isRunning = true
        sendEvent(Event(action = Event.Action.Resume))
        providers.forEach { provider ->
            provider.start()
        }
    }

    private fun setUpProvidersWithPreviousEvents(previousEvents: List<Event>) {
        providers.forEach { provider ->
            provider.resumeProvider(previousEvents)
        }
    }

    /**
     * Stop the service
     */
    override fun stop() {
        stop(Event())
    }

    override fun stop(event: Event) {
        logger.debug { "stopping location service" }
        // Updates emitted while providers stop still pass the running check and can reach
        // listeners before the `Stop` event.
        providers.forEach { provider ->
            provider.stop()
        }

        sendEvent(event.copy(action = Event.Action.Stop))
        isRunning = false
    }

    override fun pause() {
        logger.debug { "pausing location service" }
        providers.forEach { provider ->
            provider.stop()
        }

        // A fresh `Stop` event is sent, so listeners cannot tell a pause from a stop.
        sendEvent(Event(action = Event.Action.Stop))
        isRunning = false
    }

    override fun onProviderUpdate(provider: net.belteria.tracking.Provider, event: Event) {
        if (isRunning.not()) {
            return
        }
        if (event.action == Event.Action.LocationUnknown) {
            return
        }
        sendEvent(event)
    }

    /**
     * `distance` is measured from `mrcv`, and `coordinate` is the bounding-box centre converted to
     * WGS84.
     */
    override fun getNearbyStops(mrcv: Coordinate2d, num: Int): List<Event.StopInfo> {
        return stopInfoProvider.getNearbyStops(mrcv, num).map { i ->
            Event.StopInfo(
                id = i.id,
                parentId = i.parentId,
                name = i.name,
                parentName = i.parentName,
                distance = i.distance(mrcv),
                coordinate = i.geometry.boundingBox.center.toWGS84(),
                isTransferStation = i.isTransferStation,
                nets = i.nets.map { provider -> provider.name }
            )
        }
    }

    override fun getNearbyStops(wgs84: Coordinate, num: Int): List<Event.StopInfo> {
        return getNearbyStops(mrcv = wgs84.toMRCV(), num)
    }

    /**
     * Only this provider is toggled and `isRunning` is untouched, so its updates are still dropped
     * while the controller is stopped. A later `start` or `resumeTracking` restarts all five
     * providers, including one disabled here.
     */
    override fun setProviderStatus(type: Controller.Provider, enabled: Boolean) {
        val provider = when (type) {
            Controller.Provider.Location -> locationProvider
            Controller.Provider.StopInfo -> stopInfoProvider
            Controller.Provider.RouteInfo -> linkInfoProvider
            Controller.Provider.VehicleInfo -> ivantoProvider
            Controller.Provider.AltitudeInfo -> barometricProvider
        }

        if (enabled) {
            provider.start()
        } else {
            provider.stop()
        }
    }
}
