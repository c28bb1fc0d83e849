/*
 * Tracks which stop the device is snapped to and turns location events from the fused location
 * provider into StopFound, StopUpdate and StopLost events. GPS fixes are matched by distance
 * against stops loaded from tile data, while beacon fixes are matched by the beacon's global id.
 * Both paths share snappedStopInfo, the current stop, and lastLocation, which lets a vanished
 * beacon fall back to the latest GPS fix. start subscribes to the location provider; stop
 * unsubscribes and clears the state, and resumeProvider rebuilds it from replayed events.
 */
package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.FusedLocationProvider
import net.belteria.tracking.TileProvider

class Provider(private val locationProvider: FusedLocationProvider, private val configuration: StopInfoProviderConfiguration, listeners: List<net.belteria.tracking.Provider.Listener> = emptyList(), context: Context) : TileProvider<Info>(listeners, net.belteria.tracking.stopInfo.Parser("STOP_AREA.bin", context)), net.belteria.tracking.Provider.Listener {
    override val logTag = "Provider.StopInfo"
    /**
     * Global ids of stops that carry a beacon; snappedStopInfos drops these from GPS results when
     * the configuration disallows GPS snapping on them.
     */
    private val beaconGlobalIds = net.belteria.tracking.beaconInfo.Parser.parseFile("STOP_AREA_Beacon.bin", context).map { it.globalId }.toHashSet()

    /**
     * The stop currently reported, or null. StopFound and StopUpdate set it to the first stop
     * sent, and StopLost clears it.
     */
    private var snappedStopInfo: Event.StopInfo? = null
    private var lastLocation: Event? = null
    private var hasBeaconInfo = false

    override fun start() {
        locationProvider.addListener(this)
    }

    override fun stop() {
        locationProvider.removeListener(this)
        snappedStopInfo = null
        lastLocation = null
    }

    /**
     * Restores state from a replayed event list. The last location update with a location wins,
     * and so does the first stop of the last event that carries stop info, unless that event is a
     * StopLost, which leaves no snapped stop.
     */
    override fun resumeProvider(events: List<Event>) {
        var location: Event? = null
        var stopInfo: Event.StopInfo? = null

        for (event in events) {
            if (event.action == Event.Action.LocationUpdate && event.location != null) {
                location = event
                continue
            }

            // Events without stop info leave the previous value in place.
            event.stopInfo?.let { stopInfo = if (event.action == Event.Action.StopLost) null else it.firstOrNull() }
        }

        lastLocation = location
        snappedStopInfo = stopInfo
    }

    override fun onProviderUpdate(provider: net.belteria.tracking.Provider, event: Event) {
        // Location updates from sources other than gps and beacon are ignored.
        if (event.action == Event.Action.LocationUpdate && event.location!!.source == "gps") {
            onLocationUpdate(event)
        }

        if (event.action == Event.Action.LocationUpdate && event.location!!.source == "beacon") {
            onBeaconUpdate(event)
        }

        if (event.action == Event.Action.LocationUnknown) {
            snappedStopInfo?.let {
                sendEvent(Event(action = Event.Action.StopLost, stopInfo = listOf(it)))
                snappedStopInfo = null
            }
        }
    }

    private fun onLocationUpdate(event: Event?) {
        if (event == null) return

        val location = event.location!!
        val myStop: Event.StopInfo? = snappedStopInfo
        // Fixes without WGS84 coordinates return here and do not become lastLocation.
        val mrcvLocation = location.wgs84?.toMRCV() ?: return
        lastLocation = event

        // Candidate stops within 30 of the fix, closest first.
        val snappedStops = snappedStopInfos(mrcvLocation, !configuration.allowGpsSnapOnStopsWithBeacon)
        val accuracy = location.accuracy

        // with missing or poor accuracy (600 or more) the current stop is only dropped when it is no longer nearby
        if (accuracy != null && accuracy < 600) {
            when (myStop) {
                null -> {
                    if (snappedStops.any()) {
                        sendEvent(Event(action = Event.Action.StopFound, stopInfo = snappedStops))
                        snappedStopInfo = snappedStops.first()
                    }
                }
                else -> {
                    // Nothing is sent while the current stop is still among the candidates,
                    // matched by id, or by parentId when its id is null.
                    if (!containsStopArea(snappedStops, myStop)) {
                        // A different stop with the same parent is an update within the area; for
                        // example, moving from platform A to platform B of one station sends
                        // StopUpdate, not Lost and Found.
                        if (containsStop(snappedStops, myStop)) {
                            sendEvent(Event(action = Event.Action.StopUpdate, stopInfo = snappedStops))
                            snappedStopInfo = snappedStops.first()
                        }
                        else {
                            // The area changed, so the old stop is lost before the closest new
                            // candidate, if any, is found.
                            sendEvent(Event(action = Event.Action.StopLost, stopInfo = listOf(myStop)))
                            snappedStopInfo = null

                            if (snappedStops.any()) {
                                snappedStopInfo = snappedStops.first()
                                sendEvent(Event(action = Event.Action.StopFound, stopInfo = snappedStops))
                            }
                        }
                    }
                }
            }
        } else if (myStop != null && !containsStop(snappedStops, myStop)) {
            sendEvent(Event(action = Event.Action.StopLost, stopInfo = listOf(myStop)))
            snappedStopInfo = null
        }
    }

    private fun onBeaconUpdate(event: Event) {
        val myStop: Event.StopInfo? = snappedStopInfo
        val beaconInfo = event.beaconInfo?.firstOrNull()

        // if there is no beacon anymore and we have already a stop info
        // and there has been a location update in the last 30 seconds
        // we want to use gps again
        if (beaconInfo == null) {
            if (myStop == null) return

            val loc = lastLocation

            // A GPS fix under 30 seconds old is replayed, so GPS rules decide whether the
            // beacon-found stop is kept.
            if (loc != null && loc.datetime.secondsSinceNow() < 30) {
                onLocationUpdate(loc)
                return
            }

            sendStopLost(myStop)
            return
        }

        // The beacon's global id is looked up in the tiles around its coordinate; an unknown
        // beacon drops the current stop.
        val newInfo = filterBeacon(beaconInfo)
        // The distance is measured from the beacon's own coordinate.
        val newStopInfo = newInfo?.let { it.toEventStopInfo(beaconInfo.coord) }

        if (newStopInfo == null) {
            myStop?.let {
                sendStopLost(stopInfo = it)
            }
            return
        }

        if (myStop == null) {
            sendStopFound(newStopInfo)
            return
        }

        // Same stop id: still at the same stop, so no event.
        if (newStopInfo.id != null && newStopInfo.id == myStop.id) {
            return
        }

        // Same parent, different stop: reported as an update rather than Lost and Found.
        if (newStopInfo.parentId != null && newStopInfo.parentId == myStop.parentId) {
            sendStopUpdate(newStopInfo)
            return
        }

        sendStopLost(myStop)
        sendStopFound(newStopInfo)
    }

    private fun sendStopLost(stopInfo: Event.StopInfo) {
        sendStopLost(listOf(stopInfo))
    }

    private fun sendStopLost(stopInfo: List<Event.StopInfo>) {
        sendEvent(Event(action = Event.Action.StopLost, stopInfo = stopInfo))
        snappedStopInfo = null
    }

    private fun sendStopFound(stopInfo: Event.StopInfo) {
        sendStopFound(listOf(stopInfo))
    }

    private fun sendStopFound(stopInfo: List<Event.StopInfo>) {
        sendEvent(Event(action = Event.Action.StopFound, stopInfo = stopInfo))
        // Callers pass single-item or non-empty lists; the first entry becomes the current stop.
        snappedStopInfo = stopInfo[0]
    }

    private fun sendStopUpdate(stopInfo: Event.StopInfo) {
        sendStopUpdate(listOf(stopInfo))
    }

    private fun sendStopUpdate(stopInfo: List<Event.StopInfo>) {
        sendEvent(Event(action = Event.Action.StopUpdate, stopInfo = stopInfo))
        snappedStopInfo = stopInfo[0]
    }

    /**
     * One stop per parent, the closest, since the list is already sorted by distance; returns at
     * most num stops, and none when num is 0.
     */
    fun getNearbyStops(coord: Coordinate2d, num: Int): List<Info> {
        val elements = filterDistance(coord, Double.MAX_VALUE)
                .distinctBy { it.first.parentId }
                .take(num)

        return elements.map { it.first }
    }

    /**
     * Stops within maxDistance of coord, closest first.
     */
    internal fun snapped(coord: Coordinate2d, maxDistance: Double = 30.0): List<Info> {
        val elements = filterDistance(coord, maxDistance).sortedBy { it.second }
        return elements.map { it.first }
    }

    internal fun snappedStopInfos(mrcvLocation: Coordinate2d, filterBeacons: Boolean): List<Event.StopInfo> {
        var snappedStops = snapped(mrcvLocation)

        // only allow stop infos that are not beacons if filterBeacons is true
        if (filterBeacons) {
            snappedStops = snappedStops.filterNot { beaconGlobalIds.contains(it.id) }
        }

        return snappedStops.map { it.toEventStopInfo(mrcvLocation) }
    }

    /**
     * Loads tiles around the beacon and returns the first Info whose id equals the beacon's global
     * id, or null when no loaded leaf has one.
     */
    private fun filterBeacon(beaconInfo: Event.BeaconInfo): Info? {
        loadUnloadTiles(beaconInfo.coord)
        var elements: Info? = null

        root?.nodes?.forEach { node ->
            if (node.leafs.isNullOrEmpty()) return@forEach
            node.leafs?.forEach { leaf ->
                if (leaf.infos.isNullOrEmpty()) return@forEach
                elements = leaf.infos?.firstOrNull { it.id == beaconInfo.globalId }
                if (elements != null) return elements
            }
        }

        return elements
    }

    /**
     * Loads tiles around coord, then keeps every Info at distance maxDistance or less, sorted by
     * ascending distance.
     */
    private fun filterDistance(coord: Coordinate2d, maxDistance: Double): List<Pair<Info, Double>> {
        loadUnloadTiles(coord)

        val elements = mutableListOf<Pair<Info, Double>>()
        root?.nodes?.forEach { node ->
            if (node.leafs.isNullOrEmpty()) return@forEach
            node.leafs?.forEach { leaf ->
                if (leaf.infos.isNullOrEmpty()) return@forEach
                leaf.infos?.forEach {
                    val dist = it.distance(coord)

                    if (dist <= maxDistance) {
                        elements.add(Pair(it, dist))
                    }
                }
            }
        }

        return elements.sortedBy { it.second }
    }

    /**
     * Matches by id when the reference stop has one, otherwise by parentId.
     */
    private fun containsStopArea(stopInfos: List<Event.StopInfo>, info: Event.StopInfo) = stopInfos.any {
        if (info.id != null) it.id == info.id
        else it.parentId == info.parentId
    }

    /**
     * Matches by parentId only, so any stop of the same area counts.
     */
    private fun containsStop(stopInfos: List<Event.StopInfo>, info: Event.StopInfo) = stopInfos.any {
        it.parentId == info.parentId
    }

    /**
     * Distance is null when no coordinate is given.
     */
    private fun Info.toEventStopInfo(coord: Coordinate2d?) = Event.StopInfo(this.id, this.parentId, name, parentName, coord?.let { distance(it) }, level.toInt(), nets = nets.map { it.name }, isTransferStation = isTransferStation)
}
