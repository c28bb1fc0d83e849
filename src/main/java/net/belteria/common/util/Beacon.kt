/*
 * Holds a beacon's uuid, major and minor plus a distance that defaults to -1.0.
 */
package net.belteria.common.util

data class Beacon(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val distance: Double = -1.0
) {
    // distance is not part of a beacon's identity
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing exact classes rejects subclasses, so equals stays symmetric.
        if (other == null || Beacon::class != other::class) return false

        other as Beacon

        if (uuid != other.uuid) return false
        if (major != other.major) return false
        return minor == other.minor
    }

    override fun hashCode(): Int {
        var result = uuid.hashCode()
        // Uses the same three fields as equals, so equal beacons always share a hash code.
        result = 31 * result + major
        result = 31 * result + minor
        return result
    }
}
