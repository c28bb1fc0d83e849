/*
 * Describes a discovered service by uuid and name, with optional advertisement data. Equality and
 * hashing use only uuid and name, so rssi and advertisementData do not affect set membership.
 */
package net.belteria.common.util

import java.util.Arrays
import net.belteria.common.util.extensions.bytearray.toHexString

data class BeaconService(
    val uuid: String,
    val name: String,
    val advertisementData: AdvertisementData? = null
) {

    data class AdvertisementData(
        val byteArray: ByteArray? = null,
        val serviceUDIDS: List<String> = emptyList()
    ) {
        /**
         * Byte arrays are compared by content. Two null arrays are equal, but one null and one
         * non-null are not.
         */
        override fun equals(other: Any?): Boolean =
            when (other) {
                is AdvertisementData ->
                    this.byteArray?.let { Arrays.equals(it, other.byteArray ?: return false) } ?: (other.byteArray == null)
                    &&  this.serviceUDIDS ==  other.serviceUDIDS
                else -> false
            }

        /**
         * Hashes array contents to stay consistent with equals; a null array counts as 0.
         */
        override fun hashCode(): Int {
            val byte = byteArray?.let{Arrays.hashCode(it)} ?: 0
            return byte*31 + serviceUDIDS.hashCode()
        }

        override fun toString() =
            "AdvertisementData(byteArray=[${byteArray?.toHexString()}], serviceUDIDS=$serviceUDIDS)"

        companion object
    }

    var rssi: Int = 0

    override fun equals(other: Any?) =
        when (other) {
            is BeaconService -> this.uuid == other.uuid && this.name == other.name
            else -> false
        }

    override fun hashCode() = uuid.hashCode() * 31 + name.hashCode()

    companion object
}
