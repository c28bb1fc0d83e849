/*
 * Wraps BeaconServiceScannerImpl, passing the constructor settings through and forwarding each
 * finished scan's set of services to the Listener.
 */
package net.belteria.common.util

class BeaconServiceScanner(
    uuids: List<String>,
    context: Context,
    private val listener: Listener,
    scanIntervalInSeconds : Int
) {
    interface Listener {
        fun onScanFinished(services: Set<BeaconService>)
    }

    private val impl = BeaconServiceScannerImpl(
        uuidsToScan = uuids,
        applicationContext = context,
        scanIntervalInSeconds = scanIntervalInSeconds,
        onScanFinished = { listener.onScanFinished(it) }
    )

    fun start() {
        impl.start()
    }

    fun stop() {
        impl.stop()
    }
}
