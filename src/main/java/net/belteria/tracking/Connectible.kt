/*
 * Models a remote device reached over BLE and the named services that can be triggered on it by
 * writing a fixed payload to a characteristic. A request by code looks up the matching Service and
 * hands it to the other overload. That overload builds a BLEServiceConnector and keeps it in a
 * file-level set until its completion callback removes it, then starts the write. Without a
 * context, requests report false at once.
 */
package net.belteria.tracking

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.common.logger.Logging
import net.belteria.common.util.BLEServiceConnector
import net.belteria.common.util.Context

/**
 * Keeps each connector referenced while its write is in flight; every access is synchronized on
 * the set itself.
 */
private val connectors = mutableSetOf<BLEServiceConnector>()
private val logger = Logging.logger("Connectible")

@Serializable
class Connectible {

    @Serializable
    class Service(val code: Int, val name: String, internal val characteristic: String, internal val data: ByteArray) {

        companion object {
            val StopRequestCode = 1
            val ServiceRequest = 2
            val DoorSignalRequest = 3
        }

        /**
         * Only name and characteristic count for equality and hashing, so services differing just
         * in code or data compare equal; subclasses never equal a Service.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.let { it::class } != Service::class) return false

            other as Service

            if (name != other.name) return false
            if (characteristic != other.characteristic) return false

            return true
        }

        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + characteristic.hashCode()
            return result
        }
    }

    private val uuid: String
    private val serviceUUID: String

    // Skipped by serialization, so a decoded instance starts with a null context and each request
    // fails with false.
    @Transient
    private var context: Context? = null
    val services: List<Service>

    constructor(
        uuid: String,
        serviceUUID: String,
        context: Context? = null,
        services: List<Service>
    ) {
        this.uuid = uuid
        this.serviceUUID = serviceUUID
        this.context = context
        this.services = services
    }

    fun requestService(service: Service, callback: ((success: Boolean) -> Unit)?) {

        val context = context
        if (context == null) {
            logger.error { "Can not request service without a context. $service" }
            callback?.invoke(false)
            return
        }

        val connector = BLEServiceConnector(context) { success, connector ->
            synchronized(connectors) { connectors.remove(connector) }
            logger.debug("CheckConnectible") { "connectors after remove: $connectors" }
            callback?.invoke(success)
        }
        // Registered before the write starts, so the completion callback always finds the entry to
        // remove.
        synchronized(connectors) { connectors.add(connector) }
        logger.debug("CheckConnectible") { "connectors:  $connectors" }
        connector.writeValue(uuid, serviceUUID, service.characteristic, service.data)
    }

    fun requestService(code: Int, callback: ((success: Boolean) -> Unit)?) {
        // The first service with a matching code wins, so later duplicates of a code are never
        // used.
        val service = services.firstOrNull { it.code == code }
        if (service == null) {
            logger.error { "Could not find service with code $code" }
            callback?.invoke(false)
            return
        }
        requestService(service, callback)
    }

}
