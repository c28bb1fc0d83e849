package net.belteria.tracking

import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.SystemLocation

/**
 * This class handle all incoming information from a system location provider.
 */
class SystemLocationProvider(val context: Context) :
    LocationProvider(null),
    net.belteria.common.util.SystemLocationProvider.Listener {

    private var lastLocation: SystemLocation? = null
    private val locationController = net.belteria.common.util.SystemLocationProvider(listOf(this), context)

    override val logTag: String
        get() = "SystemLocationProvider"

    override fun start() = locationController.start()

    override fun stop() {
        locationController.stop()
        // Clearing the fix keeps a restart from reporting a location taken before the stop.
        lastLocation = null
    }

    override fun currentLocation(): Event.Location? {
        if (lastLocation != null) {

            // ignore recycled location data
            if (DateTime().minus(lastLocation!!.timeStamp) > 20) {
                logger.trace { "Last location is outdated, ignoring it" }
                lastLocation = null
                return null
            }

        }

        return lastLocation?.let { toEventLocation(it) }
    }

    override fun resumeProvider(events: List<Event>) {
        return
    }

    /**
     * This function handles a new system location and only forwards it, if it moved
     * far enough, is new enough or has a better accuracy than the last one.
     *
     * @param location The new SystemLocation object
     */
    override fun onUpdate(location: SystemLocation) {
        // The first fix is always accepted and forwarded.
        if (lastLocation == null) {
            lastLocation = location
            sendLocationUpdate()
            return
        }

        val locationProperties = lastLocation!!

        // The new fix is forwarded if it moved more than 5 m, is more than 10 s newer, or has a
        // smaller accuracy value. Example: 3 m away, 4 s later, with the same accuracy, it is
        // ignored.
        val deltaMeterValue = locationProperties.wgs84.distance(location.wgs84)
        val deltaTimeValue =
            location.timeStamp.secondsSince1970 - locationProperties.timeStamp.secondsSince1970
        val moreThan5Meters = deltaMeterValue > 5
        val moreThan10Seconds = deltaTimeValue > 10
        val accuracyIsBetter = location.accuracy < locationProperties.accuracy

        if (moreThan5Meters || moreThan10Seconds || accuracyIsBetter) {
            var selectedLocation = location

            // update lastLocation if distance < 1 and better accuracy
            if (deltaMeterValue < 1 && accuracyIsBetter) {

                // keep the timestamp of the previous location
                selectedLocation = selectedLocation.copy(
                    timeStamp = locationProperties.timeStamp
                )
            }

            lastLocation = selectedLocation
            sendLocationUpdate()
        } else {
            logger.trace { "Ignoring location update, distance: $deltaMeterValue, time: $deltaTimeValue" }
        }
    }

    /**
     * This function send a location update
     */
    private fun sendLocationUpdate() {
        // The event carries no datetime, only the action and the converted location.
        sendEvent(
            Event(
                action = Event.Action.LocationUpdate,
                location = lastLocation?.let { toEventLocation(it) }
            )
        )
    }

    /**
     * This function convert the SystemLocation data into a Event.Location data
     *
     * @param systemLocation The SystemLocation object to convert
     * @return The Event.Location object
     */
    private fun toEventLocation(systemLocation: SystemLocation) =
        Event.Location(
            wgs84 = systemLocation.wgs84,
            accuracy = systemLocation.accuracy.toInt(),
            altitude = systemLocation.altitude,
            level = systemLocation.level,
            speed = systemLocation.speed,
            source = "gps",
            isMockLocation = systemLocation.isMockLocation
        )
}
