/*
 * Turns Bluetooth beacon scans into vehicle events. The scanner, filtered to one service UUID,
 * reports each finished scan to onScanFinished. That method parses every beacon's advertisement
 * bytes into a list of VehicleInfo ordered by signal strength. The list triggers a VehicleUpdate
 * event whenever it changes, while currentVehicle tracks one chosen vehicle and yields VehicleLost
 * and VehicleFound events as it disappears or is replaced. fromServices maps the service bits of a
 * parsed line to the requests a vehicle accepts over a connection.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import kotlin.experimental.and
import net.belteria.common.util.BeaconService
import net.belteria.common.util.BeaconServiceScanner
import net.belteria.common.util.Context
import net.belteria.common.util.concurrent.freeze
import net.belteria.common.util.extensions.bytearray.toHexString
import net.belteria.tracking.Connectible
import net.belteria.tracking.Event
import net.belteria.tracking.Event.VehicleInfo

class Provider(
    listeners: List<Listener> = listOf(),
    private val context: Context,
    scanIntervalInSeconds: Int = 10
) : net.belteria.tracking.Provider(listeners), BeaconServiceScanner.Listener {

    override val logTag = "Provider.Ivanto"

    private val parser = Parser(context)

    /**
     * The vehicle last announced with VehicleFound. It is null until one is found and again after
     * it is lost.
     */
    private var currentVehicle: VehicleInfo? = null

    /**
     * The list sent with the last VehicleUpdate, kept so that an unchanged scan sends no repeat
     * event.
     */
    private var currentVehicleList: List<VehicleInfo>? = null

    private val scanner = BeaconServiceScanner(
        listOf("00001F1F-0000-1000-8000-00805F9B34FB"),
        context,
        this,
        scanIntervalInSeconds
    )

    override fun start() {
        scanner.start()
    }

    override fun stop() {
        scanner.stop()
    }

    override fun onScanFinished(services: Set<BeaconService>) {
        logger.debug {"Found Bluetooth-Services: $services"}

        val vehiclesList: List<VehicleInfo> = services
            .filter {
                it.advertisementData?.byteArray != null
            }
            .sortedByDescending { it.rssi }
            .associateWith {
                parser.parseLine(it.advertisementData!!.byteArray!!)
            }
            .map {
                it.value?.let{ line ->
                    VehicleInfo(line.name, line.direction, line.efaId).apply {
                        nextStop = line.nextStop
                        bytes = line.bytes?.toHexString()
                        connectible = Connectible.fromServices(line.services, it.key, context)
                    }
                }
            }.filterNotNull()

        logger.debug { "Found vehicles: $vehiclesList" }

        logger.trace { "Current vehicleInfo is $currentVehicle" }

        // List equality depends on order, so a change in signal ranking alone also sends an
        // update.
        if (vehiclesList != currentVehicleList) {
            sendEvent(
                Event(vehicleInfo = vehiclesList, action = Event.Action.VehicleUpdate)
            )
            currentVehicleList = vehiclesList
        }

        currentVehicle?.let { vehicleInfo ->
            logger.trace { "Checking whether the current vehicleInfo is still found" }
            // When the current vehicle is gone, VehicleLost is sent first. Then the strongest
            // remaining vehicle, if any, becomes current and VehicleFound follows.
            if (!vehiclesList.contains(vehicleInfo)) {
                logger.debug { "Current vehicleInfo lost. Sending VEHICLE_LOST." }
                currentVehicle = null

                sendEvent(
                    Event(
                        vehicleInfo = null,
                        action = Event.Action.VehicleLost
                    )
                )

                // search for new vehicleInfo
                if (vehiclesList.isNotEmpty()) {
                    logger.debug { "Found new vehicleInfo. Sending VEHICLE_FOUND. ${vehiclesList[0]}" }

                    currentVehicle = vehiclesList[0]

                    sendEvent(
                        Event(vehicleInfo = vehiclesList, action = Event.Action.VehicleFound)
                    )
                }
            } else {
                logger.trace { "Current vehicleInfo is still found" }
            }

        } ?: kotlin.run {
            // Reached when no vehicle was current, so the strongest one is adopted.
            if (vehiclesList.isNotEmpty()) {
                logger.debug { "Found new vehicleInfo. Sending VEHICLE_FOUND. ${vehiclesList[0]}" }

                currentVehicle = vehiclesList[0]

                sendEvent(
                    Event(vehicleInfo = vehiclesList, action = Event.Action.VehicleFound)
                )
            }
        }
    }

    override fun resumeProvider(events: List<Event>) {
        // do nothing
    }
}

fun Connectible.Companion.fromServices(services: Byte, beacon: BeaconService, context: Context): Connectible? {
    // Zero means no services, so no Connectible is built. Each low bit enables one request: 0x01
    // for stop, 0x02 for service, and 0x04 for door signal, which writes the value 0x03. For
    // example, 0x05 yields the stop and door-signal requests. A nonzero byte with none of these
    // bits, such as 0x08, still yields a Connectible with an empty service list.
    if (services == 0.toByte()) {
        return null
    }
    val _services = mutableListOf<Connectible.Service>()
    if (services and 0x01.toByte() != 0.toByte()) {
        _services.add(
                Connectible.Service(
                        Connectible.Service.Companion.StopRequestCode,
                        "StopRequest",
                        "00001F20-0000-1000-8000-00805F9B34FB",
                        ByteArray(1) { 0x01 })
        )
    }
    if (services and 0x02.toByte() != 0.toByte()) {
        _services.add(
                Connectible.Service(
                        Connectible.Service.Companion.ServiceRequest,
                        "ServiceRequest",
                        "00001F20-0000-1000-8000-00805F9B34FB",
                        ByteArray(1) { 0x02 })
        )
    }
    if (services and 0x04.toByte() != 0.toByte()) {
        _services.add(
                Connectible.Service(
                        Connectible.Service.Companion.DoorSignalRequest,
                        "DoorSignalRequest",
                        "00001F20-0000-1000-8000-00805F9B34FB",
                        ByteArray(1) { 0x03 }))
    }
    // The connection targets the same service UUID the scanner filters on, addressed by the
    // beacon's uuid.
    return Connectible(
            beacon.uuid,
            "00001F1F-0000-1000-8000-00805F9B34FB",
            context,
            _services).freeze()
}
