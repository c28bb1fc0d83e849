/*
 * Drives the sensor and device wrappers through Robolectric shadows. A shadow sensor is
 * registered, the wrapper is started so it listens, events are pushed to every listener, and the
 * readings passed to the callback are checked. BatteryInfo is fed from a sticky
 * ACTION_BATTERY_CHANGED broadcast, and DeviceInfo is read from the build and the app package.
 */
package net.belteria.common.util

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(SensorManager::class.java)!!

    /**
     * Registers the shadow sensor so that a wrapper started afterwards finds one. The availability
     * test skips this and so sees no pressure sensor.
     */
    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }

    @Test
    fun barometerTurnsHectopascalIntoPressureAndHeight() {
        val pressure = sensor(Sensor.TYPE_PRESSURE)
        val readings = mutableListOf<Barometer.Data>()
        val barometer = Barometer(Context(app)) { readings.add(it) }
        barometer.start()
        // 1013.25 hPa becomes 101.325 kPa (divided by 10), and at this reference pressure the
        // estimated height is 0 m.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, floatArrayOf(1013.25f)).setTimestamp(1).build())
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, floatArrayOf(954.6f)).setTimestamp(2).build())
        barometer.stop()

        assertEquals(101.325, readings[0].pressure_kPa, 1e-3)
        assertEquals(0.0, readings[0].estimatedHeight, 0.01)
        // 954.6 hPa is expected to give about 500 m, within 1 m.
        assertEquals(500.0, readings[1].estimatedHeight, 1.0)
    }

    @Test
    fun withoutAPressureSensorTheBarometerIsNotAvailable() {
        assertFalse(Barometer(Context(app)) {}.isAvailable())
    }

    @Test
    fun accelerometerReportsTheThreeAxes() {
        val sensor = sensor(Sensor.TYPE_ACCELEROMETER)
        val readings = mutableListOf<Accelerometer.Data>()
        val accelerometer = Accelerometer(Context(app)) { readings.add(it) }
        accelerometer.start()
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(0.5f, -1f, 9.75f)).setTimestamp(1).build())
        accelerometer.stop()
        assertEquals(listOf(Accelerometer.Data(0.5, -1.0, 9.75)), readings)
    }

    @Test
    fun batteryInfoReportsThePercentageOfTheStickyBatteryIntent() {
        // Level 45 on a scale of 50 gives 45 * 100 / 50 = 90 percent.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        // poll waits up to 5 s and returns null if no update came, which then fails the assertion
        // instead of hanging.
        val updates = java.util.concurrent.LinkedBlockingQueue<Int>()
        val battery = BatteryInfo(Context(app)) { updates.add(it.percentage) }
        battery.start()
        assertEquals(90, updates.poll(5, java.util.concurrent.TimeUnit.SECONDS))
        battery.stop()
    }

    @Test
    fun deviceInfoNamesSystemDeviceAndApp() {
        val info = DeviceInfo(Context(app))
        assertEquals("Android", info.name)
        assertEquals("1.0", info.appVersion)
        assertEquals("Tickeos", info.appName)
        assertEquals("${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}", info.deviceName)
    }
}
