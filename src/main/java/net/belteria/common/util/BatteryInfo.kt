/*
 * Passes each battery percentage update from BatteryInfoImpl on to callback, and forwards start
 * and stop to it.
 */
package net.belteria.common.util

class BatteryInfo(
    context: Context,
    private val callback: (BatteryInfo.Update) -> Unit
) {
    private val actualImpl = BatteryInfoImpl(context) {
        callback(it)
    }

    fun start() = actualImpl.start()
    fun stop() = actualImpl.stop()

    class Update(
        val percentage: Int
    )
}
