package net.belteria.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import kotlinx.serialization.json.Json
import net.belteria.tracking.io.TrackingForegroundService

/**
 * The TrackingServiceHelper is the communication layer between TrackingForegroundService and a foreground app.
 * It offers methods to control the service and a listener to get informed about updates.
 *
 */
open class TrackingServiceHelper(
    protected val activityClass: Class<*>,
    protected val context: Context,
    protected val serviceHelperListener: TrackingServiceHelperListener
) {
    protected lateinit var receiver: BroadcastReceiver
    protected lateinit var mainActivityClass: Class<*>

    /**
     * Registration runs during construction, so the receiver is live before any start request is
     * sent; a subclass override runs before the subclass's own fields are initialised.
     */
    init {
        registerBroadcastRecevier()
    }

    protected open fun registerBroadcastRecevier() {
        // Every control intent targets this service class, whatever activityClass holds;
        // activityClass is only passed along as an extra.
        mainActivityClass = TrackingForegroundService::class.java

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (TrackingForegroundService.SERVICE_STARTED_ACTION == intent.action) {
                    serviceHelperListener.onServiceCreated()
                } else if (TrackingForegroundService.ACTION_NEW_EVENT == intent.action) {
                    val eventString = intent.getStringExtra(TrackingForegroundService.INTENT_EXTRA_NEW_EVENT)
                    val eventIndex = intent.getIntExtra(TrackingForegroundService.INTENT_EXTRA_EVENT_INDEX, -1)
                    // A missing event extra throws here instead of being skipped, and the event
                    // index read above is never used.
                    val event = Json.decodeFromString(Event.serializer(), eventString!!)
                    serviceHelperListener.onNewEvent(event)
                } else if (TrackingForegroundService.SERVICE_STOPPED_ACTION == intent.action) {
                    serviceHelperListener.onServiceDestroyed()
                } else if (TrackingForegroundService.SERVICE_RUNNING_TRACKING_ACTION == intent.action) {
                    serviceHelperListener.serviceIsAlreadyTracking()
                } else if (TrackingForegroundService.SERVICE_TRACKING_BUNDLE_STRING == intent.action) {
                    val bundleString = intent.getStringExtra(TrackingForegroundService.INTENT_TRACKING_BUNDLE_STRING)
                    // A broadcast with this action but no bundle extra throws rather than reaching
                    // the listener.
                    serviceHelperListener.onNewTrackingBundleString(bundleString!!)
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(TrackingForegroundService.SERVICE_STARTED_ACTION)
        filter.addAction(TrackingForegroundService.SERVICE_STOPPED_ACTION)
        filter.addAction(TrackingForegroundService.SERVICE_TRACKING_BUNDLE_STRING)
        filter.addAction(TrackingForegroundService.SERVICE_RUNNING_TRACKING_ACTION)
        filter.addAction(TrackingForegroundService.ACTION_NEW_EVENT)
        // Only broadcasts from within this app reach the receiver: from Android 13 it is registered
        // as not exported, before that it asks senders for a signature permission of this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter, context.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
    }

    /**
     * Unregisters the broadcast receiver; call this when the owning component is destroyed.
     */
    fun unregisterReceiver() {
        context.unregisterReceiver(receiver)
    }

    /**
     * Always returns an empty list; events arrive only through the listener's onNewEvent.
     */
    fun getEvents(): List<Event> {
        return listOf()
    }

    /**
     * Starts the TrackingForegroundService, which will be responsible for collecting events, until the service gets stopped again.
     * The onServiceCreated callback will be triggered when the TrackingForegroundService started.
     */
    fun startService() {
        // Sets both the start-service and start-tracking flags, so one call creates the service
        // and begins tracking.
        val startServiceIntent = Intent(context, mainActivityClass)
        startServiceIntent.putExtra(TrackingForegroundService.HELPER_START_SERVICE, true)
        startServiceIntent.putExtra(TrackingForegroundService.HELPER_START_TRACKING, true)
        startServiceIntent.putExtra(TrackingForegroundService.HELPER_ACTIVITY_CLASS, activityClass)
        context.startService(startServiceIntent)
    }

    /**
     * Tells the TrackingForegroundService to start collecting events.
     * You should have started the ForegroundService using startService(), before you call this method.
     */
    fun startTracking() {
        // Only sets the start-tracking flag; it does not ask the service to create its foreground
        // state.
        val startServiceIntent = Intent(context, mainActivityClass)
        startServiceIntent.putExtra(TrackingForegroundService.HELPER_START_TRACKING, true)
        context.startService(startServiceIntent)
    }

    /**
     * Tells the TrackingForegroundService to stop collecting events.
     */
    fun stopTracking() {
        val stopServiceIntent = Intent(context, mainActivityClass)
        stopServiceIntent.putExtra(TrackingForegroundService.HELPER_STOP_TRACKING, true)
        // Sent through startService, so if the service is not running this call starts it just to
        // deliver the stop flag.
        context.startService(stopServiceIntent)
    }

    /**
     * Requests the TrackingBundle String from the TrackingForegroundService.
     */
    fun getTrackingBundle() {
        // The bundle is not returned here; it arrives later through onNewTrackingBundleString.
        val getTrackingBundleStringIntent = Intent(context, mainActivityClass)
        getTrackingBundleStringIntent.putExtra(TrackingForegroundService.HELPER_GET_TRACKING_BUNDLE, true)
        context.startService(getTrackingBundleStringIntent)
    }
}
