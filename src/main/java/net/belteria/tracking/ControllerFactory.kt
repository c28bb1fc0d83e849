/*
 * Assembles a tracking controller from its data sources and also builds a standalone vehicle
 * scanner. `create` wraps the Android context, sets up the logger on first use and calls
 * `createInternal` with a default configuration built with `false`. The full `createInternal`
 * builds a beacon provider and a system location provider, then fuses them into one location
 * client. That client feeds the stop info provider and the controller. The optional listener is
 * attached last, and `logFile` stays shared across every create call.
 */
package net.belteria.tracking

import net.belteria.common.io.File
import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration
import net.belteria.tracking.util.initLogger

object ControllerFactory {
    /**
     * Set by the first `create` or `createVehicleScanner` call and kept afterwards, so
     * `initLogger` runs only while this is still null.
     */
    private var logFile: File? = null

    fun createInternal(
        context: Any,
        configuration: Configuration,
        controllerListener: Controller.Listener? = null
    ): Controller {
        // the platform independent context is passed untyped
        context as net.belteria.common.util.Context

        val beaconProvider = net.belteria.tracking.beaconInfo.Provider("STOP_AREA_Beacon.bin", context)
        // This single instance goes both to the stop info provider and to the controller, so both
        // see the same location source.
        val locationClient = FusedLocationProvider(
            systemSystemLocationProvider = SystemLocationProvider(context),
            beaconInfoProvider = beaconProvider
        )

        val stopInfoProvider = net.belteria.tracking.stopInfo.Provider(
            locationProvider = locationClient,
            configuration = configuration.stopInfoProviderConfiguration,
            context = context
        )

        val linkInfoProvider = net.belteria.tracking.linkInfo.Provider(context = context)
        val ivantoProvider = net.belteria.tracking.vehicleInfo.ivanto.Provider(context = context)
        val barometricProvider = net.belteria.tracking.barometer.Provider(context = context)

        val controller = ControllerImpl(
            locationProvider = locationClient,
            stopInfoProvider = stopInfoProvider,
            linkInfoProvider = linkInfoProvider,
            ivantoProvider = ivantoProvider,
            barometricProvider = barometricProvider,
            context = context
        )

        // The controller already registered itself with every provider in its constructor, so this
        // listener can receive events from the controller's first `start`.
        controllerListener?.let { controller.addListener(it) }
        return controller
    }

    fun createInternal(
        context: Any,
        controllerListener: Controller.Listener? = null
    ): Controller {
        return createInternal(context, Configuration(StopInfoProviderConfiguration(false)), controllerListener)
    }

    /**
     * Creates a tracking controller
     * @param ctx android context
     * @param controllerListener [Controller.Listener] to receive update events
     *
     */
    fun create(
        ctx: android.content.Context, controllerListener: Controller.Listener? = null
    ): Controller {
        val context = net.belteria.common.util.Context(ctx)

        if (logFile == null) {
            logFile = initLogger(context)
        }

        return createInternal(context, controllerListener)
    }

    fun createVehicleScanner(ctx: android.content.Context, delegate: VehicleScanner.Delegate): VehicleScanner {
        val context = net.belteria.common.util.Context(ctx)
        if (logFile == null) {
            logFile = initLogger(context)
        }
        // This provider is separate from any controller's ivanto provider, so the scanner and a
        // controller do not share state through it.
        val vehicleProvider = net.belteria.tracking.vehicleInfo.ivanto.Provider(emptyList(), context, 2)
        return VehicleScanner(vehicleProvider, delegate)
    }

    /**
     * Get the current log file path, or null, if no log file has been initialised
     */
    fun logFilePath(ctx: android.content.Context): String? {
        // Returns null until `create` or `createVehicleScanner` has run at least once.
        return logFile?.path()
    }
}
