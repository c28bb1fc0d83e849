/*
 * Turns periodic beacon scans into location events by matching each scanned beacon against beacon
 * info parsed from a file, with the nearest match becoming the location. The scanner calls
 * onScanFinished, which always sends a BeaconUpdate. It then sends a LocationUpdate only when the
 * new event differs from lastEvent, or a LocationUnknown once when matches disappear. stop resets
 * lastEvent to an empty Event.
 */
package net.belteria.tracking.beaconInfo

import net.belteria.common.util.Beacon
import net.belteria.common.util.BeaconScanner
import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.LocationProvider

class Provider(beaconFile: String, listeners: List<net.belteria.tracking.Provider.Listener>, context: Context, scanIntervalInSeconds: Int = 10) : LocationProvider(listeners), BeaconScanner.Listener {

    override val logTag = "BeaconInfo"

    constructor(beaconFile: String, context: Context) : this(beaconFile, emptyList(), context)

    /**
     * Sorted by uuid, then major, then minor, which is the same order searchBeaconInfos compares
     * in. binarySearch needs this order, or it can miss entries that exist.
     */
    private val beaconInfos = Parser.parseFile(beaconFile, context).sortedWith(Comparator { b1: Event.BeaconInfo, b2: Event.BeaconInfo ->
        b1.uuid.compareTo(b2.uuid).let { if (it != 0) return@Comparator it else Unit }
        (b1.major - b2.major).let { if (it != 0) return@Comparator it else Unit }
        (b1.minor - b2.minor)
    })

    private val scanner = BeaconScanner(UUIDs, this, context, scanIntervalInSeconds)

    override fun start() {
        logger.debug { "Scanning for uuids $UUIDs" }
        try {
            // An UnsupportedOperationException from the scanner is swallowed here, so start
            // returns normally but no scanning happens.
            scanner.start()
        } catch (e: UnsupportedOperationException) {
        }
    }

    override fun stop() {
        scanner.stop()
        lastEvent = Event()
    }

    override fun resumeProvider(events: List<Event>) {
    }

    private var lastEvent = Event()


    override fun currentLocation(): Event.Location? {
        return lastEvent.location
    }

    override fun onScanFinished(scanner: BeaconScanner, beacons: List<Beacon>) {
        // Nearest first, so the match list keeps distance order and getPosition, which takes the
        // first entry, picks the closest known beacon. Beacons with no entry in the file are
        // dropped.
        val found = beacons.sortedBy { b -> b.distance }

        val foundBeaconInfos = mutableListOf<Event.BeaconInfo>()
        for (beacon in found) {
            searchBeaconInfos(beacon)?.let {
                foundBeaconInfos.add(it)
            }
        }
        // Sent on every scan, with an empty list when nothing matched.
        sendEvent(Event(action = Event.Action.BeaconUpdate, beaconInfo = foundBeaconInfos))

        if (foundBeaconInfos.isEmpty()) {
            if (foundBeaconInfos.isEmpty() && !beacons.isEmpty()) {
                logger.debug { "Could not match any the following beacons: $beacons" }
            }
            // LocationUnknown goes out only on the change from a known location, not on every
            // empty scan.
            if (lastEvent.location != null) {
                sendEvent(Event(action = Event.Action.LocationUnknown, location = Event.Location(source = "beacon")))
            }
            lastEvent = Event()
            return
        }
        logger.debug { "Found beacons: $foundBeaconInfos" }

        val position = getPosition(foundBeaconInfos)
        if (position == null) {
            if (lastEvent.location != null) {
                lastEvent = Event()
            }
            return
        }
        val lastEventBackup = lastEvent
        lastEvent = Event(
                action = Event.Action.LocationUpdate,
                location = Event.Location(accuracy = position.distance!!.toInt(), source = "beacon", wgs84 = position.coord.toWGS84().roundedValues(), level = position.level),
                beaconInfo = foundBeaconInfos
        )
        // Compared with equals, so a scan that yields an equal event sends nothing.
        if (lastEventBackup != lastEvent) {
            sendEvent(lastEvent)
        }
    }


    private fun getPosition(beacons: MutableList<Event.BeaconInfo>): Event.BeaconInfo? = beacons.firstOrNull()


    private fun searchBeaconInfos(beacon: Beacon): Event.BeaconInfo? {
        val infoIndex = beaconInfos.binarySearch { b1 ->
            (b1.uuid.compareTo(beacon.uuid)).let { if (it != 0) return@binarySearch it }
            (b1.major - beacon.major).let { if (it != 0) return@binarySearch it }
            (b1.minor - beacon.minor)
        }
        if (infoIndex < 0) return null
        // The copy carries this scan's distance and leaves the parsed entry unchanged.
        return beaconInfos[infoIndex].copy(distance = beacon.distance)
    }
}
