/*
 * Runs one beacon scan and maps each detected beacon to a matching record from a table. The table
 * is parsed from a binary resource at construction and sorted by uuid, major and minor, which lets
 * searchBeaconInfos binary-search it. scan suspends until the scanner reports a finished scan or
 * is unavailable, then resumes once with the matches ordered nearest first.
 */
package net.belteria.tracking.beaconInfo

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import net.belteria.common.logger.Logging
import net.belteria.common.util.Beacon
import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.common.util.BeaconScanner as CommonBeaconScanner

class BeaconScanner(
    beaconFile: String = "STOP_AREA_Beacon.bin",
    private val context: Context,
) {
    internal val logger = Logging.logger("BeaconScanner")

    private val beaconInfos = Parser.parseFile(beaconFile, context).sortedWith { bi1, bi2 ->
        var tmp = bi1.uuid.compareTo(bi2.uuid)
        if (tmp == 0) tmp = bi1.major - bi2.major
        if (tmp == 0) tmp = bi1.minor - bi2.minor
        tmp
    }

    internal fun searchBeaconInfos(beacon: Beacon): Event.BeaconInfo? {
        // The comparator uses the same uuid, major, minor order as the sort above; if the orders
        // differed, the search would miss entries.
        val idx = beaconInfos.binarySearch { bi ->
            var tmp = bi.uuid.compareTo(beacon.uuid)
            if (tmp == 0) tmp = bi.major - beacon.major
            if (tmp == 0) tmp = bi.minor - beacon.minor
            tmp
        }
        // Copies the stored record with the live distance, so the table itself stays unchanged.
        return if (idx >= 0) beaconInfos[idx].copy(distance = beacon.distance) else null
    }

    suspend fun scan(intervalSeconds: Int = 3) = suspendCoroutine<List<Event.BeaconInfo>> { continuation ->
        logger.debug { "Scanning for uuids: $UUIDs" }

        // Guards against resuming the continuation twice if onScanFinished fires again, since a
        // second resume throws.
        var continued = false

        val scanner = CommonBeaconScanner(
            uuids = UUIDs,
            listener = object : CommonBeaconScanner.Listener {
                override fun onScanFinished(scanner: CommonBeaconScanner, beacons: List<Beacon>) {
                    scanner.stop()
                    if (continued) return
                    continued = true
                    logger.debug { "Beacons: $beacons" }
                    val ret = beacons
                        .sortedBy { it.distance }
                        .mapNotNull { beacon -> searchBeaconInfos(beacon) }
                    continuation.resume(ret)
                }
            },
            context = context,
            scanIntervalInSeconds = intervalSeconds
        )

        if (scanner.isAvailable()) {
            scanner.start()
        } else {
            continued = true
            continuation.resume(emptyList())
        }
    }
}
