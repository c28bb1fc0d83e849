package net.belteria.common.util

import net.belteria.common.geo.Coordinate

/**
 * Device location.
 *
 * @property wgs84 Location in WGS84 format.
 */
data class SystemLocation(
    val wgs84: Coordinate,
    /**
     * Horizontal accuracy of the [wgs84] coordinate.
     */
    val accuracy: Double,
    /**
     * Altitude (in meters), above the WGS84 reference ellipsoid.
     */
    val altitude: Double? = null,

    /**
     * Floor level.
     */
    val level: Int? = null,

    /**
     * Speed in meters per second.
     */
    val speed: Double? = null,
    /**
     * Course in degree.
     */
    val course: Double? = null,
    /**
     * Timestamp of the location update.
     */
    val timeStamp: DateTime = DateTime(),
    /**
     * True if the location came from a mock provider, otherwise false.
     */
    val isMockLocation: Boolean = false
)
