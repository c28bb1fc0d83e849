package net.belteria.tracking

/**
 * TrackingServiceHelperListener is the callback that will be triggered for TrackingServiceHelper events.
 */
interface TrackingServiceHelperListener {

    /**
     * Will be triggered when a new Event occurs.
     */
    fun onNewEvent(event: Event)

    /**
     * Will be triggered when the ForegroundService is created.
     */
    fun onServiceCreated()

    /**
     * Will be triggered when the ForegroundService is destroyed.
     */
    fun onServiceDestroyed()

    /**
     * Will be triggered when Tracking is started.
     */
    fun serviceIsAlreadyTracking()

    /**
     * Will be triggered when a new serialized TrackingBundle is available.
     */
    fun onNewTrackingBundleString(bundleString: String)
}
