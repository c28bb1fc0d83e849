/*
 * Registers a listener on the device's default pressure sensor and turns each sensor event into
 * Barometer.Data passed to update. When the device has no pressure sensor, start and stop do
 * nothing and isAvailable returns false.
 */
package net.belteria.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class BarometerImpl(context: Context, update: (Barometer.Data) -> Unit) {
    private val sensorManager =
        context.ctx.getSystemService(android.content.Context.SENSOR_SERVICE) as SensorManager

    private val pressureSensor: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event == null) {
                return
            } else {
                // Sensor reports hPa, Data expects kPa
                update(Barometer.Data((event.values[0].toDouble()) / 10))
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    fun start() {
        pressureSensor?.let {
            // Events keep arriving at the normal delay rate until stop unregisters this same
            // listener object.
            sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stop() {
        pressureSensor?.let {
            sensorManager.unregisterListener(listener, it)
        }
    }

    fun isAvailable(): Boolean = pressureSensor != null
}
