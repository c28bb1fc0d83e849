/*
 * Runs the whole controller from ControllerFactory.create under Robolectric. A shadow pressure
 * sensor and two BLE scan results are staged before start. The main looper is then advanced and
 * polled until a stop is found. The listener collects every event in order, and the test checks
 * the Start and Stop around them and the altitude, vehicle, beacon location and stop events in
 * between.
 */
package net.belteria.tracking

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import java.time.Duration
import net.belteria.tracking.beaconInfo.UUIDs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ControllerFactoryTest {

    @Test
    fun startedTrackingReportsAltitudeVehicleAndStopEvents() {
        val app = RuntimeEnvironment.getApplication()
        val sensorManager = app.getSystemService(SensorManager::class.java)
        val pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
        // Registered before the controller is created and started, so its barometer finds a
        // pressure sensor.
        shadowOf(sensorManager).addSensor(pressure)

        val events = mutableListOf<Event>()
        val controller = ControllerFactory.create(app, object : Controller.Listener {
            override fun onUpdate(event: Event) {
                events.add(event)
            }
        })
        // the scanner hands over what is in the air when a scan starts: an ivanto vehicle and the
        // beacon of the stop "de:05913:1:1"
        Ble.scanner.addScanResult(Ble.ivanto("AA:BB:CC:DD:EE:01", Ble.v0008))
        Ble.scanner.addScanResult(Ble.iBeacon(UUIDs.first(), 1, 2))
        controller.start()

        // barometer: 1013.25 hPa is sea level
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(pressure).setValues(floatArrayOf(900f)).setTimestamp(1).build()
        )
        // both scanners report after their 10 s interval, the iBeacon one from its own timer thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The iBeacon result arrives on another thread, so the loop sleeps and drains the main
        // looper until a StopFound appears. The 30 s wall-clock deadline keeps a missing event
        // from hanging the test.
        val deadline = System.currentTimeMillis() + 30_000
        while (events.none { it.action == Event.Action.StopFound } && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }

        val actions = events.map { it.action }
        assertEquals(Event.Action.Start, actions.first())
        val altitude = events.first { it.action == Event.Action.AltitudeUpdate }.altitude!!
        // 900 hPa is 90.0 kPa, which is expected to give an estimated height of about 988.6 m.
        assertEquals(90.0, altitude.pressure_kPA!!, 1e-3)
        assertEquals(988.6, altitude.estimatedHeight!!, 1.0)
        val vehicle = events.first { it.action == Event.Action.VehicleFound }.vehicleInfo!!.single()
        // Line and direction come from the v0008 payload of the staged ivanto advertisement.
        assertEquals("D12" to "Hauptbahnhof", vehicle.lineName to vehicle.direction)
        val location = events.first { it.action == Event.Action.LocationUpdate }.location!!
        // The position comes from the stop's beacon, as no GPS fix is delivered here.
        assertEquals("beacon", location.source)
        val stop = events.first { it.action == Event.Action.StopFound }.stopInfo!!.single()
        assertEquals("de:05913:1:1", stop.id)
        assertEquals("Dortmund Hauptbahnhof", stop.parentName)
        assertTrue(controller.isRunning())

        controller.stop()
        // Stopping emits a Stop event as the very last one.
        assertEquals(Event.Action.Stop, events.last().action)
    }
}
