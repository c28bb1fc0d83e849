/*
 * Tests the ivanto vehicle scanner and its GATT connection. scan stages one advertisement per
 * payload and starts a scanner from ControllerFactory. It then advances the main looper 2 s and
 * expects exactly one update listing the vehicles. The connection tests take the Connectible of a
 * stop-request vehicle and play the device's GATT side through shadows. They then check what is
 * written and what the callback gets.
 */
package net.belteria.tracking

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Looper
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VehicleScannerTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Payload i gets address ...EE:0(i+1) and signal -50 - 10*i dBm: -50, -60, -70 for three. The
     * address stays valid only up to nine payloads.
     */
    private fun scan(vararg payloads: ByteArray): List<Event.VehicleInfo> {
        payloads.forEachIndexed { i, payload ->
            Ble.scanner.addScanResult(Ble.ivanto("AA:BB:CC:DD:EE:0${i + 1}", payload, -50 - 10 * i))
        }
        val updates = mutableListOf<List<Event.VehicleInfo>>()
        val scanner = ControllerFactory.createVehicleScanner(app, object : VehicleScanner.Delegate {
            override fun onVehicleUpdate(vehicles: List<Event.VehicleInfo>) {
                updates.add(vehicles)
            }
        })
        scanner.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        scanner.stop()
        // single() fails the test if the 2 s scan gave no update or more than one.
        return updates.single()
    }

    @Test
    fun theThreeIvantoVersionsBecomeVehicles() {
        // Payloads were given with falling signal, so the result keeps the order v0008, v000A,
        // v0010.
        val vehicles = scan(Ble.v0008, Ble.v000A, Ble.v0010)

        // strongest signal first
        assertEquals(
            listOf("D12" to "Hauptbahnhof", "142" to "Menden", "36" to "Plärrer"),
            vehicles.map { it.lineName to it.direction }
        )
        assertEquals(listOf("vrr:04312::H", "vrr:00142::R", "vgn:31036::H"), vehicles.map { it.id })
        // only the records with the stop-request bit offer a service
        assertEquals(listOf(true, false, true), vehicles.map { it.connectible != null })
    }

    @Test
    fun connectibleWritesTheStopRequestOverGatt() {
        val connectible = scan(Ble.v0008).single().connectible!!
        var result: Boolean? = null
        // The request is made before any connection exists; the write follows once the connection
        // below succeeds and the service is discovered.
        connectible.requestService(Connectible.Service.StopRequestCode) { result = it }

        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        val gatt = shadowOf(device).bluetoothGatts.single()
        // A writable characteristic 0x1F20 inside service 0x1F1F, the service the advertisement
        // carries.
        val characteristic = BluetoothGattCharacteristic(
            UUID.fromString("00001F20-0000-1000-8000-00805F9B34FB"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val service = BluetoothGattService(UUID.fromString("00001F1F-0000-1000-8000-00805F9B34FB"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        shadowOf(Looper.getMainLooper()).idle()

        // The stop request is written as the single byte 0x01.
        assertArrayEquals(byteArrayOf(0x01), shadowOf(gatt).latestWrittenBytes)
        assertEquals(true, result)
        // Once the request finishes, the GATT connection is closed.
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun aServiceMissingFromTheVehicleFailsTheRequest() {
        val connectible = scan(Ble.v0008).single().connectible!!
        var result: Boolean? = null
        // The result is already set when the call returns, without any connection.
        connectible.requestService(Connectible.Service.DoorSignalRequest) { result = it }
        assertEquals(false, result)

        connectible.requestService(Connectible.Service.StopRequestCode) { result = it }
        val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        // The connection succeeds, but no discoverable service was added to this GATT.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        // the vehicle does not offer the service: nothing is written
        assertNull(shadowOf(shadowOf(device).bluetoothGatts.single()).latestWrittenBytes)
        assertEquals(false, result)
    }
}
