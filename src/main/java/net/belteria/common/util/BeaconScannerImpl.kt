/*
 * Scans for Bluetooth LE advertisements, decodes those laid out as iBeacon frames and reports the
 * ones whose UUID is in the configured set. The scan callback adds each matching beacon to a
 * shared list, and a timer started by start() empties that list once per interval and passes the
 * batch to update on the main dispatcher. The callback thread and the timer thread both touch the
 * list, so every access locks on it. stop() ends the scan, cancels the timer and drops any
 * unreported beacons.
 */
package net.belteria.common.util

import android.annotation.TargetApi
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import java.util.Timer
import kotlin.concurrent.timer
import kotlin.math.ln
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.belteria.common.util.concurrent.MainDispatcher

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BeaconScannerImpl(
    val uuids: HashSet<String>,
    val context: Context,
    val update: (beaconList: List<Beacon>) -> Unit,
    val scanIntervalInSeconds: Int
) {

    /**
     * Resolved once on first access; it is null when the system returns no manager or no adapter,
     * and start(), stop() and isAvailable() all check for that.
     */
    private val bluetoothAdapter: android.bluetooth.BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = context.ctx.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager?
         bluetoothManager?.adapter
    }
    /**
     * Set by scanLeDevice; the timer cancels itself once this is false.
     */
    private var isScaning: Boolean = false
    private var isTimerStopped = false

    private var mScanning: Boolean = false
    private var timer: Timer? = null
    private var handler: Handler = Handler()

    /**
     * Holds beacons seen since the last timer tick. Guard every access with a lock on this list.
     */
    private val beaconList = mutableListOf<Beacon>()

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result ?: return
            val scanRecord: ScanRecord = result.scanRecord ?: return
            val bytes = scanRecord.bytes ?: return
            // Later reads go up to index 29, so shorter records are dropped before any indexing.
            if (bytes.size < 30) return
            //verify start_byte / type_byte
            var isIBeaconFormat = false
            // Looks for the 0x02, 0x15 marker pair at offsets 4 to 8.
            for (i in 2..5) {
                if (bytes[i + 2].toInt() and 0xff == 0x02 && //Identifies an iBeacon
                        bytes[i + 3].toInt() and 0xff == 0x15) { //Identifies correct data length
                    isIBeaconFormat = true
                    break
                }
            }
            val uuidStringBuilder = StringBuilder()
            if (bytes.size >= 30 || isIBeaconFormat) {
                for (i in 9..24) {
                    // The masked high nibble gives a two-digit hex string such as "a0", or "0" for
                    // zero, so its first character is the nibble digit.
                    uuidStringBuilder.append(Integer.toHexString(bytes[i].toInt() and 0xf0).substring(0, 1))
                    uuidStringBuilder.append(Integer.toHexString(bytes[i].toInt() and 0x0f))

                    // Dashes after bytes 12, 14, 16 and 18 give the 8-4-4-4-12 UUID layout.
                    if (i == 12 || i == 14 || i == 16 || i == 18) {
                        uuidStringBuilder.append("-")
                    }
                }

                val uuidString = uuidStringBuilder.toString()

                // The UUID is compared in upper case, so entries in uuids only match if they are
                // upper case too.
                if (!uuids.contains(uuidString.toUpperCase())) //if the beacon is not contained in the uuids list
                    return

                // Big-endian 16-bit value. For example, bytes 0x01 and 0x02 give 258.
                val major = (bytes[25].toInt() and 0xff) * 0x100 + (bytes[26].toInt() and 0xff)
                val minor = (bytes[27].toInt() and 0xff) * 0x100 + (bytes[28].toInt() and 0xff)

                val rawDistance = bytes[29].toInt()
                val rssi = result.rssi

                // Byte 29 is read as a signed value. For example, -59 with an rssi of -70 gives
                // ln(11), about 2.40. If rssi is at or above it, max clamps the value to 1, and
                // ln(1) is 0.
                var distance = ln(Math.max(rawDistance - rssi, 1).toDouble())

                // Replaces the zero from the clamped case with 1.0.
                distance = if (distance <= 0) 1.0 else distance

                val beacon = Beacon(
                    uuidString.toUpperCase(),
                    major,
                    minor,
                    distance
                )

                synchronized(beaconList) {
                    // Uses Beacon's equality, so a beacon seen again within the same interval is
                    // kept only once.
                    if (!beaconList.contains(beacon))
                        beaconList.add(beacon)
                }
            }
        }
    }

    private fun scanLeDevice(enable: Boolean) = bluetoothAdapter?.run {
        if (enable) {
            isScaning = true
            bluetoothLeScanner?.startScan(leScanCallback)
        } else {
            isScaning = false
            bluetoothLeScanner?.stopScan(leScanCallback)
        }
    }

    /**
     * Throws when there is no adapter. Both the first delivery and the period equal
     * scanIntervalInSeconds, for example 5 gives 5000 ms.
     */
    @Throws(UnsupportedOperationException::class)
    fun start() {
        if (bluetoothAdapter == null) {
            throw UnsupportedOperationException("No bluetooth adapter found")
        }
        scanLeDevice(true)

        timer = timer("UpdatingBeacons", false, initialDelay = scanIntervalInSeconds * 1000L, period = scanIntervalInSeconds * 1000L) {
            if(!isScaning)
                this.cancel()
            else {
                // Copies and clears under one lock, so no beacon added in between is lost or
                // reported twice.
                val beaconList = synchronized(this@BeaconScannerImpl.beaconList) {
                    this@BeaconScannerImpl.beaconList.toList().also { this@BeaconScannerImpl.beaconList.clear() }
                }
                GlobalScope.launch(MainDispatcher) { update(beaconList) }
            }

        }
    }

    /**
     * Clearing the list means beacons collected since the last tick are never delivered.
     */
    fun stop() {
        if(bluetoothAdapter == null)
            return
        scanLeDevice(false)
        timer?.cancel()
        timer = null
        synchronized(beaconList) { beaconList.clear() }
    }

    fun isAvailable() = bluetoothAdapter?.isEnabled ?: false
}
