package net.belteria.common.util

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

/**
 * Scans for BLE devices that advertise one of [uuidsToScan] and, every [scanIntervalInSeconds]
 * on the main thread, hands the devices seen in that interval to [onScanFinished]. A device's
 * uuid is its Bluetooth address, and its advertisement bytes are the first manufacturer data
 * block with the 16-bit company id in front, little-endian, as it is sent over the air.
 */
internal class BeaconServiceScannerImpl(
    private val uuidsToScan: List<String>,
    private val applicationContext: Context,
    private val scanIntervalInSeconds: Int,
    private val onScanFinished: (Set<BeaconService>) -> Unit
) {
    /**
     * Looked up on each use, so it is null when the device has no Bluetooth or the adapter gives
     * no scanner, and start then does nothing.
     */
    private val scanner
        get() = (applicationContext.ctx.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager?)
            ?.adapter?.bluetoothLeScanner

    private val handler = Handler(Looper.getMainLooper())
    private val found = mutableSetOf<BeaconService>()
    private var running = false

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result ?: return
            val record = result.scanRecord
            // Only the first manufacturer block is kept. A record without one gives null data.
            val manufacturerData = record?.manufacturerSpecificData?.takeIf { it.size() > 0 }?.let {
                val companyId = it.keyAt(0)
                // The company id goes in low byte first, e.g. 0x004C becomes 4C 00, then the
                // payload follows.
                byteArrayOf(companyId.toByte(), (companyId shr 8).toByte()) + it.valueAt(0)
            }
            val service = BeaconService(
                result.device.address,
                record?.deviceName ?: "",
                BeaconService.AdvertisementData(manufacturerData, record?.serviceUuids?.map { it.toString().uppercase() } ?: emptyList())
            ).apply { rssi = result.rssi }
            // The latest sighting of a device replaces the earlier one of the same interval.
            synchronized(found) {
                // add keeps an equal element that is already there, so the old one is removed
                // first and the newer sighting is stored.
                found.remove(service)
                found.add(service)
            }
        }
    }

    private val report = object : Runnable {
        override fun run() {
            if (!running) return
            // Copying and clearing under one lock means no sighting falls between the two. The
            // callback is run outside the lock.
            val services = synchronized(found) { found.toSet().also { found.clear() } }
            onScanFinished(services)
            // Reschedules itself. stop removes it from the queue, and the running check ends a run
            // that was already taken off it.
            handler.postDelayed(this, scanIntervalInSeconds * 1000L)
        }
    }

    fun start() {
        if (running) return
        val scanner = scanner ?: return
        val filters = uuidsToScan.map { ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(it)).build() }
        scanner.startScan(filters, ScanSettings.Builder().build(), callback)
        // Set only after startScan returns, so a throwing startScan leaves the scanner stopped.
        running = true
        handler.postDelayed(report, scanIntervalInSeconds * 1000L)
    }

    fun stop() {
        if (!running) return
        running = false
        handler.removeCallbacks(report)
        scanner?.stopScan(callback)
        // Cleared so that the next start doesn't report sightings from before the stop.
        synchronized(found) { found.clear() }
    }
}
