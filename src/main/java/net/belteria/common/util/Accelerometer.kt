/*
 * Delivers accelerometer readings to the update callback between start and stop, through one
 * listener registered with the system sensor manager.
 */
package net.belteria.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** Reports the device's acceleration (m/s², including gravity) while started. */
class Accelerometer(context: Context, update: (Data) -> Unit) {
    data class Data(val x: Double, val y: Double, val z: Double)

    private val sensorManager =
        context.ctx.getSystemService(android.content.Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null on a device without an accelerometer; start and stop then do nothing and update never
     * runs.
     */
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            event ?: return
            // The first three values are the x, y and z axes, widened to Double.
            update(Data(event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble()))
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    fun start() {
        sensor?.let { sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    fun stop() {
        sensor?.let { sensorManager.unregisterListener(listener, it) }
    }
}
