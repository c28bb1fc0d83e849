/*
 * Holds a WGS84 latitude and longitude in degrees, projects it onto the Coordinate2d plane, and
 * measures great-circle distance in metres.
 */
package net.belteria.common.geo

import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Represents a geographic coordinate using latitude and longitude. It's used for
 * calculations with Web Mercator coordinates and coordinates in the WGS84 reference system.
 */
@Serializable(with = CoordinateSerializer::class)
data class Coordinate(val lat: Double, val lon: Double) {
    val x get() = lon
    val y get() = lat

    val isValid: Boolean
        get() = lon in -180.0..180.0 && lat in -90.0..90.0

    /**
     * Keeps five decimals by truncating toward zero, so 52.123456 becomes 52.12345 and -1.000009
     * becomes -1.0.
     */
    fun roundedValues() = Coordinate(
        lat = (lat * 10.0.pow(5)).toInt() / 10.0.pow(5),
        lon = (lon * 10.0.pow(5)).toInt() / 10.0.pow(5)
    )

    /**
     * Web Mercator easting, and 12,000,000 minus the Mercator northing, so the equator lands at
     * 12,000,000 and y grows southward; Coordinate2d.toWGS84 inverts this.
     */
    fun toMRCV() = Coordinate2d(
        lon * 20037508.34 / 180.0,
        12_000_000 - ln(tan((90 + lat) * PI / 360.0)) / (PI / 180.0) * 20037508.34 / 180
    )

    fun distance(other: Coordinate) = Companion.distance(this, other)

    companion object {
        fun distance(a: Coordinate, b: Coordinate): Double {
            val r = 6371; // km
            val dLat = (b.lat - a.lat) * (PI / 180)
            val dLon = (b.lon - a.lon) * (PI / 180)
            // Haversine term sin²(dLat/2) + cos(latA)·cos(latB)·sin²(dLon/2), written with
            // half-angle identities; the km result is scaled to metres.
            val h = 0.5 - cos(dLat) / 2 + cos(a.lat * (PI / 180)) * cos(b.lat * (PI / 180)) * (1 - cos(dLon)) / 2
            return 2 * r * asin(sqrt(h)) * 1000
        }
    }
}
