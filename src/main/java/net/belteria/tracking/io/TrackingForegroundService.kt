/*
 * Runs tracking as a foreground Android service: onCreate builds a Controller through
 * initController, starts a BundleBuilder on it, posts an ongoing notification and broadcasts
 * SERVICE_STARTED. Commands arrive as extras on start intents, and onStartCommand uses them to
 * start, stop or resume tracking, destroy the service, or broadcast the current bundle as JSON.
 * The controller reports each Event to onUpdate, which appends it to the TrackingDataManager file
 * while tracking runs and rebroadcasts it with its index. After a restart with a null intent, the
 * activity class name saved in preferences and the events read back from that file are used to
 * resume the session.
 */
package net.belteria.tracking.io

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager

import androidx.core.app.NotificationCompat

import kotlinx.serialization.json.Json

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.tracking.BundleBuilder
import net.belteria.tracking.Controller
import net.belteria.tracking.ControllerFactory
import net.belteria.tracking.Event

open class TrackingForegroundService : Service(), Controller.Listener {

  companion object {

    /**
     * onStartCommand only checks whether these keys are present and never reads their values,
     * except HELPER_ACTIVITY_CLASS, whose value is read as a Serializable Class.
     */
    val HELPER_START_SERVICE = "HELPER_START_SERVICE"
    val HELPER_START_TRACKING = "HELPER_START_TRACKING"
    val HELPER_STOP_TRACKING = "HELPER_STOP_TRACKING"
    val HELPER_GET_TRACKING_BUNDLE = "HELPER_GET_TRACKING_BUNDLE"
    val HELPER_ACTIVITY_CLASS = "HELPER_ACTIVITY_CLASS"
    val HELPER_DESTROY_SERVICE_IF_NOT_TRACKING = "HELPER_DESTROY_SERVICE_IF_NOT_TRACKING"

    /**
     * Actions of the broadcasts this service sends out.
     */
    val SERVICE_STARTED_ACTION = "SERVICE_STARTED"
    val SERVICE_STOPPED_ACTION = "SERVICE_STOPPED"
    val SERVICE_RUNNING_TRACKING_ACTION = "SERVICE_RUNNING_TRACKING_ACTION"
    val SERVICE_TRACKING_BUNDLE_STRING = "SERVICE_TRACKING_BUNDLE_STRING"
    val ACTION_OPEN_ACTIVITY = "ACTION_OPEN_ACTIVITY"

    val ACTION_NEW_EVENT = "ACTION_OPEN_ACTIVITY"

    /**
     * Extra keys carried by those broadcasts.
     */
    val INTENT_EXTRA_NEW_EVENT = "INTENT_EXTRA_NEW_EVENT"
    val INTENT_EXTRA_EVENT_INDEX = "INTENT_EXTRA_EVENT_INDEX"
    val INTENT_TRACKING_BUNDLE_STRING = "INTENT_TRACKING_BUNDLE_STRING"
  }

  /**
   * Subclasses may override this; it is read once, on the first use of the lazy logger.
   */
  protected open var loggerKey = "TrackingService"
  protected val logger: Logger by lazy {
    Logging.logger(loggerKey)
  }
  /**
   * startForeground and updateNotification share NOTIFICATION_ID, so an update replaces the
   * foreground notification instead of adding a second one.
   */
  private val CHANNEL_ID = "TrackingChannel"
  private val NOTIFICATION_ID = 112

  protected lateinit var trackingDataManager: TrackingDataManager

  /**
   * Target of notification taps and ACTION_OPEN_ACTIVITY. onCreate sets it to the service's own
   * class; it is later replaced from HELPER_ACTIVITY_CLASS or from the name saved in preferences.
   */
  protected lateinit var mainActivityClass : Class<*>
  private lateinit var preferences : SharedPreferences
  protected lateinit var trackingController: Controller
  protected lateinit var bundleBuilder: BundleBuilder

  /**
   * Holds every event that onUpdate receives during this service instance, whether or not tracking
   * runs, and starting a new session does not clear it; its size gives the broadcast index.
   */
  protected val events = mutableListOf<Event>()

  /**
   * The controller must exist before bundleBuilder.start receives it, so initController runs
   * first.
   */
  override fun onCreate() {
    super.onCreate()
    mainActivityClass = TrackingForegroundService::class.java
    preferences = PreferenceManager.getDefaultSharedPreferences(this)
    trackingDataManager =  TrackingDataManager(this)
    initController()
    bundleBuilder = BundleBuilder(Context(this), "tracking")
    bundleBuilder.start(trackingController)
    displayNotification()
    sendBroadcast(Intent(SERVICE_STARTED_ACTION).setPackage(packageName))
  }

  /**
   * onCreate calls this hook before any use of trackingController, so an override must assign that
   * field.
   */
  protected open fun initController(){
    trackingController = ControllerFactory.create(this, this)
  }

  private fun displayNotification() {
    val intentOpen = Intent(this, mainActivityClass)
    intentOpen.flags = FLAG_ACTIVITY_NEW_TASK
    val pendingIntentOpen = PendingIntent.getActivity(this, 0, intentOpen, PendingIntent.FLAG_IMMUTABLE)

    // The channel is created before the builder uses CHANNEL_ID, since API 26+ needs the channel
    // to exist.
    createNotificationChannel()

    val intent = Intent(this, mainActivityClass)
    // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
    // stacking a new one.
    intent.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP

    val pendingIntent =
      PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("BELTERIA TrackingDemo")
      .setContentText("Tracking")
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setContentIntent(pendingIntent)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setAutoCancel(false)
      .build()
    startForeground(NOTIFICATION_ID, notification)
  }

  /**
   * Reposts under the same ID, so the foreground notification is replaced rather than duplicated.
   */
  private fun updateNotification(text: String) {
    val notification = getMyActivityNotification(text)
    val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Notify the NotificationManager of the new notification
    mNotificationManager.notify(NOTIFICATION_ID, notification)
  }


  /**
   * Message pops in App Drawer and starting the activity when clicked upon pop notification
   */
  private fun getMyActivityNotification(text: String): Notification {

    // The PendingIntent to launch our activity if the user selects this notification
    val intent: Intent? = Intent(this, mainActivityClass).also {
      it?.setPackage(null)
      it?.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP
    }

    val pendingIntent =
      PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("TrackingService")
      .setContentTitle("BELTERIA TrackingDemo")
      .setContentText("Tracking")
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setContentIntent(pendingIntent)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setAutoCancel(false)
      .build()
    // Return the Notification
    return notification
  }

  /**
   * Creating a channel whose ID already exists does not change it, so running this on every
   * onCreate has no further effect.
   */
  private fun createNotificationChannel() {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val importance = NotificationManager.IMPORTANCE_DEFAULT
      val channel = NotificationChannel(CHANNEL_ID, "TrackingNotification", importance)
      channel.description = "Tracking notification channel"
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      val notificationManager = getSystemService(
        NOTIFICATION_SERVICE
      ) as NotificationManager
      notificationManager.createNotificationChannel(channel)
    }
  }

  /**
   * Every path returns START_STICKY, so the system may restart the service with a null intent
   * after killing it, and the first branch handles that case.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    logger.debug {
      "onStartCommand Intent: " + intent + "Intent Action: " + (intent?.action ?: "NullIntent")
    }

    if (intent == null) {
      logger.debug { "reStarting previously Running tracking" }

      // Service is restarted, resuming previous Session
      val className = preferences.getString("ClassName", "")
      // If the lookup fails, the exception is only printed and mainActivityClass keeps the value
      // set in onCreate.
      try {
        mainActivityClass = Class.forName(className!!)
      } catch (e: ClassNotFoundException) {
        e.printStackTrace()
      }
      // Events saved in the file are decoded and handed back, so the controller continues the
      // earlier session.
      trackingController.resumeTracking(getPreviousEvents())
      updateNotification("Tracking")
      return START_STICKY
    }

    // This branch does not return, so the same intent still goes through the extra checks below.
    if (ACTION_OPEN_ACTIVITY == intent.action) {
      val intentI = Intent(this, mainActivityClass)
      intentI.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_SINGLE_TOP

      startActivity(intentI)
    }

    // If tracking already runs, this only reports it. Otherwise it records the activity class and,
    // when HELPER_START_TRACKING is also present, starts a fresh session.
    if (intent.hasExtra(HELPER_START_SERVICE)) {
      logger.debug { "service started" }

      if (trackingController.isRunning()) {
        sendBroadcast(Intent(SERVICE_RUNNING_TRACKING_ACTION))
      } else{
        // Remember the activity class so it can be restored after a restart
        if(intent.hasExtra(HELPER_ACTIVITY_CLASS)) {
          mainActivityClass =intent.getSerializableExtra(HELPER_ACTIVITY_CLASS) as Class<*>
          preferences.edit().putString("ClassName", mainActivityClass.name).apply()
        }
        if (intent.hasExtra(HELPER_START_TRACKING)) {
          // Clearing stored events and deleting the bundle before restarting bundleBuilder means
          // the new session begins with no data from the previous one.
          trackingDataManager.resetTrackingDataManager()
          bundleBuilder.delete()
          bundleBuilder.start(trackingController)
          trackingController.start()
          updateNotification("Tracking")
        }
      }
    }else {
      // Without HELPER_START_SERVICE, the first matching start, stop or destroy check returns. For
      // example, an intent with HELPER_START_TRACKING and HELPER_GET_TRACKING_BUNDLE sent while
      // stopped only starts tracking and sends no bundle. Unlike the path above, this start keeps
      // earlier stored data and the bundle.
      if (intent.hasExtra(HELPER_START_TRACKING) && !trackingController.isRunning()) {
        trackingController.start()
        updateNotification("Tracking")
        return START_STICKY
      }
      if (intent.hasExtra(HELPER_STOP_TRACKING) && trackingController.isRunning()) {
        // Stopping also ends the service through destroyService, and onDestroy then broadcasts
        // SERVICE_STOPPED.
        trackingController.stop()
        trackingDataManager.readTrackingJsonEvents()
        updateNotification("Service is running")
        destroyService()
        return START_STICKY
      }
      if (intent.hasExtra(HELPER_DESTROY_SERVICE_IF_NOT_TRACKING) && !trackingController.isRunning()) {
        destroyService()
        return START_STICKY
      }
      if (intent.hasExtra(HELPER_GET_TRACKING_BUNDLE)) {
        logger.debug { "trackingBundle" }
        // When getBundle returns null, nothing is broadcast.
        bundleBuilder.getBundle(Context(this))?.let { sendTrackingBundleString(it.toJson()) }
      }

    }
    return START_STICKY
  }

  private fun sendTrackingBundleString(bundleString: String) {
    // setPackage limits delivery to this app's own receivers.
    val broadcastIntent = Intent(SERVICE_TRACKING_BUNDLE_STRING)
    broadcastIntent.setPackage(packageName)
    broadcastIntent.putExtra(INTENT_TRACKING_BUNDLE_STRING, bundleString)
    sendBroadcast(broadcastIntent)
  }

  private fun getPreviousEvents(): List<Event> {

    // Each stored item must decode as an Event; a malformed one makes decodeFromString throw, and
    // the exception propagates out of the restart branch of onStartCommand.
    val jsonItems = trackingDataManager.readTrackingJsonEvents()
    val eventsList = mutableListOf<Event>()
    if (!jsonItems.isEmpty()) {
      for (eventItem in jsonItems) {
        eventsList.add(Json.decodeFromString(Event.serializer(), eventItem))
      }
    }
    return eventsList
  }

  //Destroy Service if not Tracking and not need to listen to Foreground
  private fun destroyService() {
    logger.debug { "destroyService" }
    // Removes the notification first, then stopSelf ends the service.
    stopForeground(true)
    stopSelf()
  }

  override fun onDestroy() {
    super.onDestroy()
    logger.debug { "onDEstroyed is Called" }
    sendBroadcast(Intent(SERVICE_STOPPED_ACTION).setPackage(packageName))
  }

  /**
   * Binding is not supported, so clients communicate only through start intents and broadcasts.
   */
  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onUpdate(event: Event) {
    logger.debug { "Event: " + event.action.name }
    // Events are written to the file only while tracking runs, so events reported while stopped
    // are broadcast but are not restored after a restart.
    if (trackingController.isRunning()) {
      trackingDataManager.appendTrackingEventToFile(event)
    }

    events.add(event)
    val broadcastIntent = Intent(ACTION_NEW_EVENT)
    broadcastIntent.setPackage(packageName)
    broadcastIntent.putExtra(INTENT_EXTRA_NEW_EVENT, event.toJson())
    // The index is the event's position in events; for example, the third event received gets
    // index 2.
    broadcastIntent.putExtra(INTENT_EXTRA_EVENT_INDEX, events.size - 1) // Index of the new event in the list
    sendBroadcast(broadcastIntent)
  }


}
