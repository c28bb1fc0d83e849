/*
 * Holds what is known about one vehicle's line, with every field optional and given a default.
 */
package net.belteria.tracking.vehicleInfo.ivanto

data class Line(
    val name: String? = null,
    val direction: String? = null,
    val nextStop: String? = null,
    val vehicleId: String? = null,
    val uuid: String? = null,
    val services: Byte = 0,
    val efaId: String? = null,
    val bytes: ByteArray? = null
) {
    /**
     * Two lines are equal when name and direction match; next stop, vehicle id, uuid, services,
     * EFA id and bytes are ignored. hashCode uses the same two fields, so hashed collections stay
     * consistent with equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || this::class != other::class) {
            return false
        }
        other as Line
        if (name != other.name) {
            return false
        }
        if (direction != other.direction) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (direction?.hashCode() ?: 0)
        return result
    }
}
