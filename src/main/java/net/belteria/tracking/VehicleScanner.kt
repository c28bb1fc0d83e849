package net.belteria.tracking

/**
 * The class which adds and filters the bus and train data to the event handling.
 *
 * @param provider train or bus provider to get data.
 * @property delegate the delegate function which run when vehicles data was sent
 */
class VehicleScanner(provider: net.belteria.tracking.vehicleInfo.ivanto.Provider, val delegate: Delegate) {

    interface Delegate {
        fun onVehicleUpdate(vehicles: List<Event.VehicleInfo>)
    }

    /**
     * Forwards only the vehicle list to the delegate, so Delegate never sees the Event itself.
     */
    private val wrapper = Wrapper(provider) { vehicles ->
        delegate.onVehicleUpdate(vehicles)
    }

    private class Wrapper(
        val provider: net.belteria.tracking.vehicleInfo.ivanto.Provider,
        val action: (List<Event.VehicleInfo>) -> Unit
    ) : net.belteria.tracking.Provider.Listener {

        init {
            // Registers in init, so the wrapper hears updates as soon as it exists, even before
            // start is called.
            provider.addListener(this)
        }

        fun start() {
            provider.start()
        }

        fun stop() {
            provider.stop()
        }

        override fun onProviderUpdate(provider: Provider, event: Event) {
            // Only VehicleUpdate events with a non-null vehicleInfo reach the delegate; all others
            // are dropped silently.
            if (event.action == Event.Action.VehicleUpdate) {
                event.vehicleInfo?.let { action.invoke(it) }
            }
        }
    }

    fun start() {
        wrapper.start()
    }

    fun stop() {
        wrapper.stop()
    }
}
