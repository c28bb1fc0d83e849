/*
 * Turns system location updates into route events that say whether the position lies inside any
 * loaded link area. Each new WGS84 fix is converted to MRCV, tiles are loaded or unloaded around
 * it, and the Info regions under root are searched. An event is sent only when that inside/outside
 * answer changes, and start and stop drive the location source.
 */
package net.belteria.tracking.linkInfo

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context
import net.belteria.common.util.SystemLocation
import net.belteria.common.util.SystemLocationProvider
import net.belteria.tracking.Event
import net.belteria.tracking.TileProvider

class Provider(listeners: List<net.belteria.tracking.Provider.Listener> = emptyList(), context: Context)
    : TileProvider<Info>(listeners, net.belteria.tracking.linkInfo.Parser("LINK_AREA.bin", context)), SystemLocationProvider.Listener {

    override val logTag = "Provider.LinkInfo"

    private val locationController = SystemLocationProvider(listOf(this), context)
    /**
     * Sentinel for the last fix; onUpdate compares each new fix against it so repeats are skipped.
     */
    private var lastLocation = SystemLocation(Coordinate(0.0, 0.0), -1.0)
    private var event = Event()


    override fun start() {
        locationController.start()
    }

    override fun stop() {
        locationController.stop()
        // Resetting the sentinel lets the first fix after a restart be processed even if it
        // repeats the fix seen before stop.
        lastLocation = SystemLocation(Coordinate(0.0, 0.0), -1.0)
    }

    override fun onUpdate(location: SystemLocation) {

        if (location.wgs84 == lastLocation.wgs84) return

        lastLocation = location

        val coord = location.wgs84.toMRCV()

        // Called before onTrack, which then reads root for the new coordinate.
        loadUnloadTiles(coord)

        val onTrack = onTrack(coord)

        // The initial Event has no routeInfo, so the first fix always sends an event; after that
        // only a change of the answer does.
        if (event.routeInfo == null || event.routeInfo != onTrack) {
            event = Event(action = Event.Action.RouteUpdate, routeInfo = onTrack)
            sendEvent(event)
        }
    }

    override fun resumeProvider(events: List<Event>) {}

    private fun onTrack(coord: Coordinate2d): Boolean {
        // Returns true at the first Info containing the point across all nodes and leafs; with no
        // root or no match the result is false.
        return root?.nodes?.also { nodes ->
            nodes.forEach { node ->
                node.leafs?.forEach { leaf ->
                    leaf.infos?.forEach { info ->
                        if (info.contains(coord)) return true
                    }
                }
            }
        }?.let { return false } ?: false
    }
}
