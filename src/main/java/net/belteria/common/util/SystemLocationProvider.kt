package net.belteria.common.util

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Gets the current device location and provides it to the specified listeners
 */
class SystemLocationProvider(
    private val listeners: List<Listener>,
    val context: Context
) {

    interface Listener {
        fun onUpdate(location: SystemLocation)
    }

    /** Implementation to fetch locations from the Google Play location provider */
    private val impl = SystemLocationProviderImpl(context) { location ->
        listeners.forEach { it.onUpdate(location) }
    }

    /**
     * Starting twice registers the same callback again; stop removes it.
     */
    fun start() = impl.start()
    fun stop() = impl.stop()

    /**
     * Helper class that is used by [fireOnce] to stop requesting the location as soon as onUpdate
     * was called for the first time
     */
    private class FireOnceHelper(
        var context: Context,
        var callback: ((FireOnceHelper, SystemLocation) -> Unit)?
    ) : Listener {

        // Each helper owns its own provider, so stopping one fire-once request never affects other
        // listeners.
        private var systemLocationProvider: SystemLocationProvider? = null

        fun start() {
            systemLocationProvider = SystemLocationProvider(
                listOf(this), context
            ).also { it.start() }
        }

        fun stop() {
            systemLocationProvider?.stop()
        }

        override fun onUpdate(location: SystemLocation) {
            // The callback is cleared before stopping so a location delivered between these steps
            // cannot invoke it a second time.
            callback?.invoke(this, location)
            callback = null
            stop()
        }
    }

    companion object {

        /**
         * Gets the current device location. The [callback] will be called only once with the first
         * location that comes in
         */
        fun fireOnce(context: Context, callback: (SystemLocation) -> Unit) {
            FireOnceHelper(context) { helper, location ->
                callback(location)
                // Removing the helper drops the last strong reference held here, letting it be
                // collected once location updates are removed.
                synchronized(runningJobs) {
                    runningJobs.remove(helper)
                }
            }.also {
                // The helper is added to runningJobs before starting so nothing but this set needs
                // to keep it reachable while it waits.
                synchronized(runningJobs) {
                    runningJobs.add(it)
                }
                it.start()
            }
        }

        suspend fun fireOnceSuspend(context: Context): SystemLocation {

            // The coroutine resumes exactly once, because the helper nulls its callback after the
            // first location; a second resume would throw.
            return suspendCoroutine { continuation ->
                FireOnceHelper(context) { helper, location ->
                    continuation.resume(location)
                    synchronized(runningJobs) {
                        runningJobs.remove(helper)
                    }
                }.also {
                    synchronized(runningJobs) {
                        runningJobs.add(it)
                    }
                    it.start()
                }
            }
        }
    }
}
