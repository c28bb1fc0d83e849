/*
 * Merges a system location provider and a beacon provider into one event stream for this
 * provider's own listeners. The constructor subscribes to both sources, and start and stop just
 * pass through to them. Every beacon event is forwarded, except that a beacon LocationUnknown is
 * swapped for the current system location when one exists. System location events are forwarded
 * only while the beacon provider reports no current location.
 */
package net.belteria.tracking

/**
 * The FusedLocationProvider class summarizes different location providers into a
 * new virtual location provder.
 *
 *
 * Relations:
 *  Provider.SystemLocation: GPS Location.
 *  Provider.BeaconInfo: BLE Location.
 */
class FusedLocationProvider(
    private val systemSystemLocationProvider: SystemLocationProvider,
    private val beaconInfoProvider: net.belteria.tracking.beaconInfo.Provider
) : Provider(null), Provider.Listener {

    /**
     * Subscribes in the constructor rather than in start, so stop does not unsubscribe.
     */
    init {
        systemSystemLocationProvider.addListener(this)
        beaconInfoProvider.addListener(this)
    }

    override fun start() {
        this.systemSystemLocationProvider.start()
        this.beaconInfoProvider.start()
    }

    override fun stop() {
        this.systemSystemLocationProvider.stop()
        this.beaconInfoProvider.stop()
    }

    override fun resumeProvider(events: List<Event>) {
        return
    }

    /**
     * Branches are tried in order and the first match wins. An event matching none, such as a
     * system update while the beacon provider has a location, is dropped.
     */
    override fun onProviderUpdate(provider: Provider, event: Event) {
        when {
            // use gps location if beacon reports Unknown
            event.action == Event.Action.LocationUnknown
                    && provider == beaconInfoProvider -> {

                logger.trace { "Beacon location unknown: $event" }

                // Returns null when there is no stored fix or when the stored fix fails the system
                // provider's age check.
                val location = systemSystemLocationProvider.currentLocation()

                if (location != null) {
                    // Only action and location are set, so the other fields keep Event's defaults,
                    // not the beacon event's values.
                    val locationUpdate = Event(
                        action = Event.Action.LocationUpdate,
                        location = location
                    )
                    logger.trace { "Sending available gps location: $locationUpdate" }
                    sendEvent(locationUpdate)
                } else {
                    logger.trace { "No gps location available, sending: $event" }
                    // With no fix, the original LocationUnknown is passed on so listeners still
                    // learn the beacon position is lost.
                    sendEvent(event)
                }
            }

            // use beacon locations if is set
            provider == beaconInfoProvider -> {
                logger.trace { "Sending BLE event: $event" }
                sendEvent(event)
            }

            // use gps location if beacon location is currently unavailable
            provider == systemSystemLocationProvider
                    && beaconInfoProvider.currentLocation() == null -> {

                logger.trace { "Sending GPS event: $event" }
                sendEvent(event)
            }
        }
    }
    override val logTag: String
        get() = "Provider.FusedLocation"
}
