package net.belteria.tracking

import kotlin.sequences.SequenceScope

/**
 * The FilledEventSequence returns copies of the [events] list entries and
 * complete every event by the data of the previous event.
 *
 * In example, the [events] list provide the gps coordinates from some time, together with the user movement state.
 * This function return the same list, but the all states has the coordinate value of the last known coordinate.
 */
internal suspend fun SequenceScope<Event>.yieldFilledEvents(events: List<Event>) {
    // The first event is yielded unchanged and seeds the running state; an empty list throws
    // IndexOutOfBoundsException here.
    var currentEvent: Event = events[0]
    yield(currentEvent)
    // Each later event is merged into the running state, so fields not carried by its action keep
    // the last known value.
    events.drop(1).forEach { event ->
        currentEvent = when (event.action) {
            // only take over time and action, keep all other values
            Event.Action.None,
            Event.Action.Start,
            Event.Action.Resume,
            Event.Action.CheckIn,
            Event.Action.CheckOut,
            Event.Action.BeaconUpdate,
            Event.Action.Notification,
            Event.Action.StatusDump -> currentEvent.copy(
                datetime = event.datetime,
                action = event.action
            )

            // copy location from current event, if it is not set
            Event.Action.Stop -> currentEvent.copy(
                datetime = event.datetime,
                action = event.action,
                location = event.location ?: currentEvent.location,
                stopInfo = event.stopInfo
            )

            // copy single values
            Event.Action.BatteryUpdate -> currentEvent.copy(
                datetime = event.datetime,
                action = event.action,
                batteryInfo = event.batteryInfo
            )
            // A LocationUpdate with a null location clears the carried location, unlike Stop,
            // which falls back to the previous one.
            Event.Action.LocationUpdate -> currentEvent.copy(
                datetime = event.datetime,
                action = event.action,
                location = event.location
            )
            // Clears the location so later events no longer carry a stale coordinate.
            Event.Action.LocationUnknown -> currentEvent.copy(
                datetime = event.datetime,
                action = event.action,
                location = null
            )
            Event.Action.AltitudeUpdate -> currentEvent.copy(
                datetime = event.datetime,
                action = event.action,
                altitude = event.altitude
            )
            Event.Action.StopFound,
            Event.Action.StopLost,
            Event.Action.StopUpdate -> currentEvent.copy(
                datetime = event.datetime,
                action = event.action,
                stopInfo = event.stopInfo
            )
            Event.Action.RouteUpdate -> currentEvent.copy(
                datetime = event.datetime,
                action = event.action,
                routeInfo = event.routeInfo
            )
            Event.Action.VehicleFound,
            Event.Action.VehicleLost,
            Event.Action.VehicleUpdate -> currentEvent.copy(
                datetime = event.datetime,
                action = event.action,
                vehicleInfo = event.vehicleInfo
            )
            Event.Action.Accelerometer -> currentEvent.copy(
                datetime = event.datetime,
                action = event.action,
                accelerometer = event.accelerometer
            )
        }

        // The merged state is yielded before the StopLost cleanup, so the StopLost event itself
        // still shows the lost stop.
        yield(currentEvent)

        // After StopLost the stop is cleared from the running state only, so the following events
        // no longer carry it.
        if (currentEvent.action == Event.Action.StopLost) {
            currentEvent = currentEvent.copy(
                stopInfo = null
            )
        }
    }
}
