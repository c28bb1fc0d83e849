package net.belteria.tracking

/**
 * A provider that sends location events and can be asked for the location it knows now.
 */
abstract class LocationProvider : Provider {

    /**
     * Hands the listener, which may be null, on to Provider.
     */
    constructor(listener: Listener?) : super(listener)

    /**
     * Hands all the listeners on to Provider.
     */
    constructor(listeners: List<Listener>) : super(listeners)

    /**
     * The latest location this provider stands for, or null when it has none.
     */
    abstract fun currentLocation(): Event.Location?
}
