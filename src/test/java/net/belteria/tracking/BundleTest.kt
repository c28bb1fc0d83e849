/*
 * Covers the bundle path. A started BundleBuilder stores each added event, and getBundle turns the
 * stored events into a Bundle with timestamps, client name, data version and way points that
 * survives a JSON round trip. WayPoint.fromEvents pairs each StopFound with its StopLost and
 * gathers the lines and altitudes seen in between. BundlePackager returns a package with the
 * LastSent indices reached; passing those back yields null when nothing is new.
 */
package net.belteria.tracking

import net.belteria.common.geo.Coordinate
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BundleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val stop = Event.StopInfo(id = "de:05913:1:1", parentId = "de:05913:1", name = "Gleis 1", parentName = "Hauptbahnhof", level = 0)
    private val t0 = DateTime(1_700_000_000_000)
    /**
     * Times are offsets from the fixed t0, so event order and spacing are known. For example,
     * at(5) is t0 plus 5000 ms.
     */
    private fun at(seconds: Int) = DateTime(t0.millisSince1970 + seconds * 1000L)

    /** A short trip: start, a fix, a stop found and lost again, the end. */
    private val trip = listOf(
        Event(datetime = at(0), action = Event.Action.Start, id = "trip"),
        Event(datetime = at(5), action = Event.Action.LocationUpdate, location = Event.Location(Coordinate(51.5136, 7.4653), accuracy = 5, source = "gps")),
        Event(datetime = at(10), action = Event.Action.StopFound, stopInfo = listOf(stop)),
        Event(datetime = at(20), action = Event.Action.LocationUpdate, location = Event.Location(Coordinate(51.5137, 7.4654), accuracy = 5, source = "gps")),
        Event(datetime = at(30), action = Event.Action.StopLost, stopInfo = listOf(stop)),
        Event(datetime = at(40), action = Event.Action.Stop),
    )

    @Test
    fun theBuilderKeepsTheEventsAndMakesABundleWithItsJson() {
        val context = Context(app)
        val builder = BundleBuilder(context, "trip")
        builder.start(ControllerFactory.createInternal(context))
        trip.forEach { builder.addEvent(it) }

        // The bundle is built from the events the builder stored, not from the list in memory.
        val bundle = builder.getBundle(context, "trip", "Client")!!
        assertEquals(trip, bundle.rawData)
        // Begin and end are the times of the first and last events, 0 s and 40 s.
        assertEquals(at(0) to at(40), bundle.timestamps!!.begin to bundle.timestamps!!.end)
        assertEquals("Client", bundle.clientName)
        // None of the events carries a data version; the builder fills it in itself.
        assertEquals("2026-12-01", bundle.additionalInfo!!.dataVersion)
        // One way point, from the StopFound at 10 s to the StopLost at 30 s of the single stop.
        assertEquals(listOf("de:05913:1:1"), bundle.wayPoints!!.single().stops!!.map { it.id })

        val json = bundle.toJson()
        // The format is written as the string "2".
        assertTrue(json, json.contains("\"format\": \"2\""))
        val parsed = Bundle.fromJson(json)!!
        assertEquals(bundle.rawData, parsed.rawData)
        assertEquals(bundle.timestamps, parsed.timestamps)
        assertEquals(bundle.additionalInfo, parsed.additionalInfo)
        // name and parent id of a way point's stop stay out of the JSON
        assertNull(parsed.wayPoints!!.single().stops!!.single().name)
        // This document, with a numeric format and wayPoints as an object rather than a list,
        // yields null instead of an exception.
        assertNull(Bundle.fromJson("{\"format\": 2, \"wayPoints\": {}}"))

        // an append cut off by a crash gives no bundle instead of throwing
        context.resourcesManager.createFileInDocumentsFolder("belteria/trip/events.txt").append("{\"datetime\": \"20")
        // The fragment lands in the events file the builder uses for id "trip", under
        // belteria/trip.
        assertNull(builder.getBundle(context, "trip", "Client"))
    }

    @Test
    fun eachStopFoundAndLostIsAWayPointWithItsTimesLineAndAltitude() {
        val stopB = Event.StopInfo(id = "de:05913:2:1", parentId = "de:05913:2", name = "Steig 1", parentName = "Stadthaus", level = 0)
        val wayPoints = Bundle.WayPoint.fromEvents(listOf(
            Event(datetime = at(0), action = Event.Action.Start, id = "trip"),
            Event(datetime = at(6), action = Event.Action.StopFound, stopInfo = listOf(stop)),
            Event(datetime = at(10), action = Event.Action.AltitudeUpdate, altitude = Event.Altitude(estimatedHeight = 55.0)),
            Event(datetime = at(12), action = Event.Action.VehicleFound, vehicleInfo = listOf(Event.VehicleInfo("RE7", "Krefeld"))),
            Event(datetime = at(20), action = Event.Action.StopLost, stopInfo = listOf(stop)),
            Event(datetime = at(40), action = Event.Action.StopFound, stopInfo = listOf(stopB)),
            Event(datetime = at(55), action = Event.Action.StopLost, stopInfo = listOf(stopB)),
            Event(datetime = at(60), action = Event.Action.Stop),
        ))

        assertEquals(listOf("de:05913:1:1", "de:05913:2:1"), wayPoints.map { it.stops!!.single().id })
        // Each way point runs from its stop's StopFound to its StopLost: 6 s to 20 s, then 40 s to
        // 55 s.
        assertEquals(listOf(at(6) to at(20), at(40) to at(55)), wayPoints.map { it.appearTime to it.disappearTime })
        // The vehicle found at 12 s falls inside the first way point, so its line is recorded
        // there.
        assertEquals(listOf("RE7"), wayPoints[0].lines!!.map { it.line })
        // Only one altitude reading (55 m at 10 s) falls in the first way point, so its minimum
        // and maximum are both 55.
        assertEquals(55.0 to 55.0, wayPoints[0].minAltitude to wayPoints[0].maxAltitude)
        assertTrue(Bundle.WayPoint.fromEvents(emptyList()).isEmpty())
    }

    @Test
    fun thePackagerSendsAWayPointOnceWithTheBeaconsOfItsTime() {
        val beacons = listOf(
            Bundle.Beacon("U", 1, 2, at(15)),
            Bundle.Beacon("U", 1, 3, at(60)),
        )
        // Only the beacon seen at 15 s comes along. It lies inside the way point from 10 s to 30
        // s. The one at 60 s is later than both the way point and the send time of 50 s.
        val (bundle, lastSent) = BundlePackager().getPackage("trip", "Client", trip, beacons, null, sentTime = at(50))!!
        assertEquals(listOf(Bundle.Beacon("U", 1, 2, at(15))), bundle.beacons)
        assertEquals(at(50), bundle.timestamps!!.send)
        // The client name arrives in lower case, "Client" becoming "client".
        assertEquals("client", bundle.clientName)
        // Index 5 is the last of the six events, and 0 is the trip's single way point.
        assertEquals(5 to 0, lastSent.lastEventIdx to lastSent.lastWayPointIdx)

        // nothing new since then
        assertNull(BundlePackager().getPackage("trip", "Client", trip, beacons, lastSent))
    }
}
