package net.belteria.tracking.accelerometer

import net.belteria.common.util.Accelerometer
import net.belteria.common.util.Context
import net.belteria.tracking.Event

/**
 * The provider class, which help to get the accelerometer data and adds this to the shared event class.
 *
 * @property logTag the tag of the class to identify the log entries.
 * @property accelerometer the accelerometer sensor handler
 */
class Provider(context: Context, listener: net.belteria.tracking.Provider.Listener? = null) : net.belteria.tracking.Provider(listener) {

    override val logTag = "Provider.Accelerometer"

    /**
     * Each reading becomes a new Accelerometer event holding x, y and z in that order; with no
     * listener, readings are discarded.
     */
    private val accelerometer = Accelerometer(context) {
        listener?.onProviderUpdate(
            this,
            Event(
                action = Event.Action.Accelerometer,
                accelerometer = Event.Accelerometer(listOf(it.x, it.y, it.z))
            )
        )
    }

    override fun start() {
        accelerometer.start()
    }

    override fun stop() {
        accelerometer.stop()
    }

    /**
     * Left empty, so restoring from past events has no effect on this provider.
     */
    override fun resumeProvider(events: List<Event>) {
    }
}
