package net.belteria.tracking.vehicleInfo.ivanto

import kotlin.experimental.and
import net.belteria.common.util.BeaconService
import net.belteria.common.util.Context
import net.belteria.common.util.concurrent.freeze
import net.belteria.tracking.Connectible

fun Connectible.Companion.fromServices(services: Byte, beacon: BeaconService, context: Context): Connectible? {
    // A zero byte offers no services, so no Connectible is built.
    if (services == 0.toByte()) {
        return null
    }
    val _services = mutableListOf<Connectible.Service>()
    // Each set bit in services adds one Service, in bit order; unknown bits are ignored. Example:
    // services 0x05 yields StopRequest then DoorSignalRequest.
    if (services and 0x01.toByte() != 0.toByte()) {
        _services.add(
                Connectible.Service(
                        Connectible.Service.Companion.stopRequestCode,
                        "StopRequest",
                        "00001F20-0000-1000-8000-00805F9B34FB",
                        ByteArray(1) { 0x01 })
        )
    }
    if (services and 0x02.toByte() != 0.toByte()) {
        _services.add(
                Connectible.Service(
                        Connectible.Service.Companion.serviceRequest,
                        "ServiceRequest",
                        "00001F20-0000-1000-8000-00805F9B34FB",
                        ByteArray(1) { 0x02 })
        )
    }
    if (services and 0x04.toByte() != 0.toByte()) {
        _services.add(
                Connectible.Service(
                        Connectible.Service.Companion.doorSignalRequest,
                        "DoorSignalRequest",
                        "00001F20-0000-1000-8000-00805F9B34FB",
                        ByteArray(1) { 0x03 }))
    }
    // All services share one characteristic UUID and differ only by payload byte.
    return Connectible(
            beacon.uuid,
            "00001F1F-0000-1000-8000-00805F9B34FB",
            context,
            _services).freeze()
}
