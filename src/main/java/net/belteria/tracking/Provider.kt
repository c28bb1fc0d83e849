package net.belteria.tracking

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

/**
 * The Provider class is a big green box, that receive updates and send updates.
 * Any update has a Event object, that describe the incident.
 *
 * You can add and remove listeners to the provider instance.
 *
 */
abstract class Provider(private var listeners: List<Listener> = emptyList()) {

    /**
     *  The Listener interface defines the onProviderUpdate function,
     *  that has to be implemented by each class, that get events
     *
     */
    interface Listener {
        fun onProviderUpdate(provider: Provider, event: Event)
    }

    /**
     * A null listener starts the provider with no listeners.
     */
    constructor(listener: Listener? = null) : this(if (listener != null) listOf(listener) else emptyList())

    protected abstract val logTag: String
    /**
     * Lazy so logTag, which subclasses override, is read only after construction has finished.
     */
    protected val logger: Logger by lazy { Logging.logger(logTag) }

    /**
     * The addListener function add a object to the listeners list. The listeners
     * get events from this provider.
     *
     * @param listener Object to add
     */
    fun addListener(listener: Listener) {
        // The list is replaced rather than changed in place, so a sendEvent loop in progress keeps
        // iterating the old list.
        listeners += listener
    }

    /**
     * The removeListener function remove a object from the listeners list.
     *
     * @param listener Object to remove
     */
    fun removeListener(listener: Listener) {
        // Removes only the first matching entry; a listener added twice stays registered once.
        listeners -= listener
    }

    /**
     * The sendEvent function send a event to all listeners
     *
     * @param event The event to send
     */
    protected fun sendEvent(event: Event) {
        // Listeners are called synchronously in the order they were added.
        listeners.forEach { listeners -> listeners.onProviderUpdate(this, event) }
    }

    /**
     * This function start the provider service
     */
    abstract fun start()

    /**
     * This function stop the provider service
     */
    abstract fun stop()

    /**
     * This function start all predefined routine to "resume" the status of events
     * before the app stoped or crashed
     *
     * @param events The events are loaded to extend the provider status
     *
     */
    abstract fun resumeProvider(events: List<Event>)
}
