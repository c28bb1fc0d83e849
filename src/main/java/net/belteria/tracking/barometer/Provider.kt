/*
 * Turns barometer readings into altitude update events. Barometer calls altimeterUpdate for each
 * reading. The reading is forwarded only when its estimated height moves more than 0.15 from the
 * last forwarded one, and start resets that baseline to zero height.
 */
package net.belteria.tracking.barometer

import kotlin.math.abs
import net.belteria.common.util.Barometer
import net.belteria.common.util.Context
import net.belteria.tracking.Event

class Provider(context: Context, listener: net.belteria.tracking.Provider.Listener? = null) : net.belteria.tracking.Provider(listener) {

    private val barometer = Barometer(context) {
        altimeterUpdate(it)
    }


    private var lastSentValue = Barometer.Data(0.0, 0.0)
    override val logTag = "Provider.Barometer"


    override fun start() {
        if (barometer.isAvailable()) {
            lastSentValue = Barometer.Data(0.0, 0.0)
            barometer.start()
        } else {
            logger.debug { "Barometer not available" }
        }
    }

    override fun stop() {
        barometer.stop()
    }

    private fun altimeterUpdate(data: Barometer.Data) {
        // A dropped reading leaves the baseline unchanged. With 10.0 sent last, 10.1 is skipped,
        // and 10.2 is sent because it is measured against 10.0.
        if (abs(data.estimatedHeight - lastSentValue.estimatedHeight) <= 0.15) {
            return
        }
        lastSentValue = data
        sendEvent(
            Event(
                action = Event.Action.AltitudeUpdate,
                altitude = Event.Altitude(
                    data.pressure_kPa,
                    data.estimatedHeight,
                )
            )
        )
    }

    override fun resumeProvider(events: List<Event>) {
        // Nothing to resume for barometer data
    }
}
