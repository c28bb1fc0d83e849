/*
 * Forwards start, stop and availability checks to BarometerImpl, whose readings reach update as
 * Data holding pressure and an estimated height.
 */
package net.belteria.common.util

class Barometer(context: Context, update: (Data) -> Unit) {
    private val impl = BarometerImpl(context, update)

    fun start() = impl.start()
    fun stop() = impl.stop()
    fun isAvailable(): Boolean = impl.isAvailable()

    data class Data(val pressure_kPa: Double, val estimatedHeight: Double) {
        // Fills estimatedHeight by passing the pressure through internationalHeightFormula.
        constructor(pressure_kPa: Double) :
                this(pressure_kPa, internationalHeightFormula(pressure_kPa))
    }

    interface Listener {
        fun onUpdate(data: Data)
    }
}
