/*
 * Walks TrackingServiceHelper and TrackingForegroundService through one life cycle by hand. Each
 * helper call only records a started-service intent, which the test delivers with startCommand and
 * then processes by idling the main looper. Start yields a Start event and a bundle request yields
 * the bundle JSON. Stopping tracking yields a Stop event and the service stopping itself, and
 * destroy reports onServiceDestroyed.
 */
package net.belteria.tracking

import android.app.Activity
import android.os.Looper
import net.belteria.tracking.io.TrackingForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingServiceHelperTest {

    @Test
    fun theHelperStartsTheServiceReceivesItsEventsAndBundleAndStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        val received = mutableListOf<Event>()
        val heard = mutableListOf<String>()
        val helper = TrackingServiceHelper(Activity::class.java, app, object : TrackingServiceHelperListener {
            override fun onNewEvent(event: Event) {
                received.add(event)
            }
            override fun onServiceCreated() {
                heard.add("created")
            }
            override fun onServiceDestroyed() {
                heard.add("destroyed")
            }
            override fun serviceIsAlreadyTracking() {}
            override fun onNewTrackingBundleString(bundleString: String) {
                heard.add(bundleString)
            }
        })

        helper.startService()
        // The service is built from the intent the helper sent, then created and started with
        // start id 1.
        val service = Robolectric.buildService(TrackingForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Event.Action.Start), received.map { it.action })
        // After start the service is still in the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped.not())

        helper.getTrackingBundle()
        // The newest started intent is the one from the helper's latest call; start ids go 1, 2,
        // 3.
        service.withIntent(shadowOf(app).allStartedServices.last()).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("created", heard[0])
        // heard[1] is the bundle JSON, whose raw events match the received ones by id and action.
        val bundle = Bundle.fromJson(heard[1])!!
        assertEquals(received.map { it.id to it.action }, bundle.rawData!!.map { it.id to it.action })

        helper.stopTracking()
        service.withIntent(shadowOf(app).allStartedServices.last()).startCommand(0, 3)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Event.Action.Start, Event.Action.Stop), received.map { it.action })
        // After stopTracking the service has stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        service.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("destroyed", heard.last())
    }
}
