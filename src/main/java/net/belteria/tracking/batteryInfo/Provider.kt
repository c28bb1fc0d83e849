/*
 * Sends a battery update event each time the reported charge percentage differs from the last one
 * sent, with BatteryInfo driving the callback between start and stop.
 */
package net.belteria.tracking.batteryInfo

import net.belteria.common.util.BatteryInfo
import net.belteria.common.util.Context
import net.belteria.tracking.Event

class Provider(context: Context, listener: net.belteria.tracking.Provider.Listener? = null) : net.belteria.tracking.Provider(listener) {

    override val logTag = "Provider.BatteryInfo"

    /**
     * Starts at -1, so the first reading is sent unless it is -1 itself. Start does not reset it,
     * so after a restart an unchanged percentage is not sent again.
     */
    private var lastPercentage = -1

    private val batteryInfo = BatteryInfo(context) {
        if (it.percentage != lastPercentage) {
            lastPercentage = it.percentage
            sendEvent(
                Event(
                    action = Event.Action.BatteryUpdate,
                    batteryInfo = Event.BatteryInfo(percent = lastPercentage)
                )
            )
        }
    }

    override fun start() {
        batteryInfo.start()
    }

    override fun stop() {
        batteryInfo.stop()
    }

    override fun resumeProvider(events: List<Event>) {
        // Battery info needs no resume handling
    }
}
