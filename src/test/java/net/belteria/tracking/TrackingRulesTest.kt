/*
 * Checks the tracking rules against the bundled stop, beacon and link data around one point p in
 * MRCV units. It covers the ivanto Parser, stop snapping and tile loading, finding and losing
 * stops by GPS, resuming from earlier events, and the link provider's on-track state. stopProvider
 * builds a stop Provider over a FusedLocationProvider of system location and beacons, with an
 * optional Recorder that collects every event the provider emits. Positions are written as offsets
 * from p with at, so distances in the assertions are differences in MRCV x.
 */
package net.belteria.tracking

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context
import net.belteria.common.util.SystemLocation
import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration
import net.belteria.tracking.vehicleInfo.ivanto.Parser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackingRulesTest {

    private val context = Context(RuntimeEnvironment.getApplication())

    /** The centre of stop A (with a beacon); stop B (GPS only) lies 200 MRCV units east. */
    private val p = Coordinate(51.5136, 7.4653).toMRCV()
    /**
     * Offsets are in MRCV units. For example, at(200.0) is stop B.
     */
    private fun at(dx: Double, dy: Double = 0.0) = Coordinate2d(p.x + dx, p.y + dy)

    private class Recorder : Provider.Listener {
        val events = mutableListOf<Event>()
        override fun onProviderUpdate(provider: Provider, event: Event) {
            events.add(event)
        }
    }

    /**
     * Without a recorder the provider gets an empty listener list through listOfNotNull.
     */
    private fun stopProvider(recorder: Recorder? = null, allowGpsOnBeaconStops: Boolean = false) = net.belteria.tracking.stopInfo.Provider(
        FusedLocationProvider(SystemLocationProvider(context), net.belteria.tracking.beaconInfo.Provider("STOP_AREA_Beacon.bin", context)),
        StopInfoProviderConfiguration(allowGpsOnBeaconStops),
        listOfNotNull(recorder),
        context
    )

    @Test
    fun ivantoParserTurnsBadBytesIntoNull() {
        val parser = Parser(context)
        // Values are given as Ints so bytes above 0x7F can be written; toByte wraps them, so 0xD8
        // becomes -40.
        fun parse(vararg b: Int) = parser.parseLine(ByteArray(b.size) { b[it].toByte() })

        // The same bytes as Ble.v0008, preceded by the 0x7D 0x78 id, parse to line D12.
        assertEquals("D12", parse(0x7D, 0x78, 0x08, 0x00, 0x01, 0x07, 0xD8, 0x10, 0x65, 0x00)!!.name)
        // too short, wrong magic number, unknown version
        assertNull(parse(0x7D, 0x78, 0x08))
        assertNull(parse(0x78, 0x7D, 0x08, 0x00, 0x01, 0x07, 0xD8, 0x10, 0x65, 0x00))
        assertNull(parse(0x7D, 0x78, 0x09, 0x00, 0x01, 0x07, 0xD8, 0x10, 0x65, 0x00))
        // a record cut off after the header
        assertNull(parse(0x7D, 0x78, 0x08, 0x00))
        assertNull(parse(0x7D, 0x78, 0x10, 0x00, 0x01))
        // a line code outside every rule, an unknown destination, a customer without data
        assertNull(parse(0x7D, 0x78, 0x08, 0x00, 0x01, 0x07, 0xE7, 0x03, 0x65, 0x00))
        assertNull(parse(0x7D, 0x78, 0x0A, 0x00, 12, 1, 0, 42, 0, 11))
        assertNull(parse(0x7D, 0x78, 0x10, 0x00, 1, 9, 0, 36, 0, 4, 0, 9, 0, 1))
    }

    @Test
    fun stopsSnapWithin30UnitsAndTilesLoadUpToTheirEdges() {
        val provider = stopProvider()
        // A point 44.9 units east of A's centre still snaps to A; one 45.1 units away snaps to
        // nothing.
        assertEquals(listOf("de:05913:1:1"), provider.snapped(at(44.9)).map { it.id })
        assertEquals(emptyList<Any>(), provider.snapped(at(45.1)))
        // At B both stops are among the five nearest, B first as the closer one.
        assertEquals(listOf("de:05913:2:1", "de:05913:1:1"), provider.getNearbyStops(at(200.0), 5).map { it.id })

        // the leaf tile ends at x = 840000: on the edge it is loaded, past it not
        assertEquals(2, provider.getNearbyStops(Coordinate2d(840_000.0, p.y), 5).size)
        assertEquals(0, provider.getNearbyStops(Coordinate2d(840_000.01, p.y), 5).size)

        // GPS does not snap onto a stop that has a beacon unless configured to
        assertEquals(emptyList<Any>(), provider.snappedStopInfos(p, filterBeacons = true))
        assertEquals(listOf("de:05913:1:1"), stopProvider(allowGpsOnBeaconStops = true).snappedStopInfos(p, false).map { it.id })
    }

    @Test
    fun gpsFixesFindAndLoseAStopAndPoorAccuracyKeepsIt() {
        val recorder = Recorder()
        val provider = stopProvider(recorder)
        fun gps(c: Coordinate2d, accuracy: Int) = provider.onProviderUpdate(provider, Event(
            action = Event.Action.LocationUpdate, location = Event.Location(c.toWGS84(), accuracy = accuracy, source = "gps")))

        // A 10 m fix at B finds B. The 700 m fix 80 units away is too poor to change anything, so
        // B is kept. The accurate fix at the same place then loses B.
        gps(at(200.0), 10)
        gps(at(120.0), 700)
        gps(at(120.0), 10)

        assertEquals(
            listOf(Event.Action.StopFound to "de:05913:2:1", Event.Action.StopLost to "de:05913:2:1"),
            recorder.events.map { it.action to it.stopInfo!!.single().id }
        )
    }

    @Test
    fun aStopLostBeforeARestartIsFoundAgainAfterIt() {
        val recorder = Recorder()
        val provider = stopProvider(recorder)
        // B has no beacon, so it is returned even with filterBeacons set.
        val b = provider.snappedStopInfos(at(200.0), filterBeacons = true)
        // Resuming with a found and then lost B leaves B as not current, so the next fix at B
        // reports a fresh StopFound.
        provider.resumeProvider(listOf(Event(action = Event.Action.StopFound, stopInfo = b), Event(action = Event.Action.StopLost, stopInfo = b)))

        provider.onProviderUpdate(provider, Event(
            action = Event.Action.LocationUpdate, location = Event.Location(at(200.0).toWGS84(), accuracy = 10, source = "gps")))

        assertEquals(listOf(Event.Action.StopFound to "de:05913:2:1"), recorder.events.map { it.action to it.stopInfo!!.single().id })
    }

    @Test
    fun linkProviderReportsOnTrackOnlyWhenItChanges() {
        val recorder = Recorder()
        val provider = net.belteria.tracking.linkInfo.Provider(listOf(recorder), context)
        fun fix(c: Coordinate2d) = provider.onUpdate(SystemLocation(c.toWGS84(), 5.0))

        // Five fixes give only three events, because a repeated on-track state is not reported
        // again.
        fix(at(-300.0))
        fix(at(-250.0))
        // the hole around stop B
        fix(at(200.0))
        fix(at(0.0, 50.0))
        fix(at(0.0))

        assertEquals(listOf(true, false, true), recorder.events.map { it.routeInfo })
        assertTrue(recorder.events.all { it.action == Event.Action.RouteUpdate })
    }
}
