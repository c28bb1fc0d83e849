/*
 * Carries out one BLE characteristic write as a chain of GATT callbacks. writeValue connects, and
 * a successful connection starts service discovery. The discovered service yields the
 * characteristic, which is then written, and the write callback reports the result. Any failing
 * step ends the chain through finish, which disconnects, closes the connection and reports
 * failure.
 */
package net.belteria.common.util

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import java.util.UUID

/**
 * Writes one value to a characteristic of a BLE device: connects, discovers the services, writes,
 * and disconnects. [completion] runs once, with true only when the device confirmed the write.
 */
class BLEServiceConnector(
    private val context: Context,
    private val completion: (success: Boolean, connector: BLEServiceConnector) -> Unit
) {
    /**
     * Once set it stays set, so completion runs at most once per connector and later GATT
     * callbacks are ignored.
     */
    private var finished = false

    /**
     * @param uuid the device's Bluetooth address
     * @param serviceUuid the GATT service holding the characteristic
     */
    @Suppress("DEPRECATION", "MissingPermission")
    fun writeValue(uuid: String, serviceUuid: String, characteristic: String, value: ByteArray) {
        val adapter = (context.ctx.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        // With no adapter or a malformed address no connection is made, and completion gets false
        // at once.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(uuid)) {
            finish(null, false)
            return
        }
        adapter.getRemoteDevice(uuid).connectGatt(context.ctx, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) finish(gatt, false)
                } else {
                    // Any other state, including a later disconnect, ends the write as failed.
                    finish(gatt, false)
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                val target = gatt.getService(UUID.fromString(serviceUuid))
                    ?.getCharacteristic(UUID.fromString(characteristic))
                if (status != BluetoothGatt.GATT_SUCCESS || target == null) {
                    finish(gatt, false)
                    return
                }
                target.value = value
                // A false return means the write was not started, so no write callback would
                // follow.
                if (!gatt.writeCharacteristic(target)) finish(gatt, false)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                finish(gatt, status == BluetoothGatt.GATT_SUCCESS)
            }
        })
    }

    @Suppress("MissingPermission")
    private fun finish(gatt: BluetoothGatt?, success: Boolean) {
        if (finished) return
        finished = true
        gatt?.disconnect()
        gatt?.close()
        completion(success, this)
    }
}
