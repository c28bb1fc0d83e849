package net.belteria.tracking

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner

/** Test helper: BLE advertisements as a device sends them, handed to Robolectric's LE scanner. */
object Ble {
    /**
     * Read on each access because the object outlives a test, while Robolectric gives every test a
     * new application and adapter.
     */
    private val adapter
        get() = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    val scanner: ShadowBluetoothLeScanner get() = shadowOf(adapter.bluetoothLeScanner)

    /**
     * The scan result's timestamp is always 0 ns.
     */
    private fun result(address: String, record: ByteArray, rssi: Int) =
        ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0L)

    /**
     * The dashes are dropped and each pair of hex digits becomes one byte, so a 36-character UUID
     * gives 16 bytes.
     */
    private fun hex(s: String) = s.replace("-", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** An iBeacon advertisement (Apple's manufacturer data) with tx power -59 dBm. */
    fun iBeacon(uuid: String, major: Int, minor: Int, rssi: Int = -65): ScanResult {
        // A flags record (2, 1, 6), then a manufacturer record of 0x1A = 26 bytes: the type,
        // company id 0x004C little-endian, 0x02 0x15, a 16-byte UUID, major, minor and tx power.
        // Major and minor are big-endian, and only their low 16 bits are kept.
        val record = byteArrayOf(2, 1, 6, 0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) + hex(uuid) +
            byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), (-59).toByte())
        return result("00:11:22:33:44:55", record, rssi)
    }

    /** A vehicle advertising the ivanto service 0x1F1F, with [payload] after the 0x787D manufacturer id. */
    fun ivanto(address: String, payload: ByteArray, rssi: Int = -60): ScanResult {
        // A complete list of 16-bit service UUIDs (length 3, type 3), then the manufacturer
        // record. Its length counts the type byte and the two id bytes, so the 12-byte v0010 gives
        // 15.
        val record = byteArrayOf(2, 1, 6, 3, 3, 0x1F, 0x1F, (payload.size + 3).toByte(), 0xFF.toByte(), 0x7D, 0x78) + payload
        return result(address, record, rssi)
    }

    /** Version 0x0008: info byte 0x01 (stop request), customer 07, line code 4312 ("D12"), destination 101. */
    val v0008 = byteArrayOf(0x08, 0x00, 0x01, 0x07, 0xD8.toByte(), 0x10, 0x65, 0x00)

    /** Version 0x000A: bus 12, line type 1 with value 42 ("142"), direction 76 ("Menden"). */
    val v000A = byteArrayOf(0x0A, 0x00, 12, 1, 0x00, 42, 0x00, 76)

    /** Version 0x0010: stop request 0x01, customer 07, line 36, destination 4, stop 9, vehicle 501. */
    val v0010 = byteArrayOf(0x10, 0x00, 0x01, 0x07, 0, 36, 0, 4, 0, 9, 0x01, 0xF5.toByte())
}
