/*
 * Forwards start, stop and availability checks to BeaconScannerImpl and hands each finished scan's
 * beacon list to listener.
 */
package net.belteria.common.util

import java.util.HashSet

class BeaconScanner(
    uuids: HashSet<String>,
    private val listener: Listener,
    context: Context,
    scanIntervalInSeconds: Int
) {
    fun start() = impl.start()
    fun stop() = impl.stop()
    fun isAvailable(): Boolean = impl.isAvailable()

    /**
     * The lambda passes this scanner too, so a listener shared by several scanners learns which
     * one finished.
     */
    private val impl = BeaconScannerImpl(
        uuids = uuids,
        context = context,
        update = { beaconsList ->
            listener.onScanFinished(this@BeaconScanner, beaconsList)
        },
        scanIntervalInSeconds = scanIntervalInSeconds
    )

    interface Listener {
        fun onScanFinished(scanner: BeaconScanner, beacons: List<Beacon>)
    }
}
