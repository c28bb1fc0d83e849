/*
 * Represents a point on the plane produced by Coordinate.toMRCV, with component-wise vector
 * arithmetic and both planar and geodesic distances; toWGS84 maps it back to latitude and
 * longitude.
 */
package net.belteria.common.geo

import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp

@Serializable(with = Coordinate2dSerializer::class)
data class Coordinate2d(val x: Double, val y: Double) {
    /**
     * Exact comparison, so a point 1e-12 away from the origin does not count as zero.
     */
    val isZero : Boolean
        get() = x == 0.0 && y == 0.0

    fun distance(coord: Coordinate2d) = coordinatePlanarDistance(this, coord)
    /**
     * Converts both points to WGS84 and returns the great-circle distance in metres, whereas
     * distance stays in projected units.
     */
    fun mrcvDistance(coord: Coordinate2d) = coordinateMRCVDistance(this, coord)
    fun distanceSquared(coord: Coordinate2d)  = coordinatePlanarDistanceSquared(this, coord)

    /**
     * Calculates minimum distance from this point to the line segment represented by
     * two 2d coordinates.
     *
     * @param coordA start point of the segment
     * @param coordB end point of the segment
     * @return minimum distance
     */
    fun minimumDistanceToSegment(coordA: Coordinate2d, coordB: Coordinate2d) = minDistanceToSegment(this, coordA, coordB)

    operator fun plus(other: Coordinate2d) = Coordinate2d(x + other.x, y + other.y )
    operator fun minus(other: Coordinate2d) = Coordinate2d(x - other.x, y - other.y)
    /**
     * Multiplies and divides component by component, not as a dot product; a zero component in the
     * divisor yields infinity or NaN.
     */
    operator fun times(other: Coordinate2d) = Coordinate2d(x * other.x, y * other.y)
    operator fun div(other: Coordinate2d) = Coordinate2d(x / other.x, y / other.y)

    operator fun plus(other: Double) = Coordinate2d(x + other, y + other )
    operator fun minus(other: Double) = Coordinate2d(x - other, y - other)
    operator fun times(other: Double) = Coordinate2d(x * other, y * other)
    operator fun div(other: Double) = Coordinate2d(x / other, y / other)

    infix fun dotProduct(other: Coordinate2d) = coordinateDotProduct(this, other)

    /**
     * Dot product with itself, that is the squared length of the vector.
     */
    fun dotProduct() = coordinateDotProduct(this, this)

    /**
     * Truncates toward zero to one decimal: 12.37 becomes 12.3.
     */
    fun roundedValues() = Coordinate2d((x * 10.0).toInt() / 10.0, (y * 10.0).toInt() / 10.0)

    fun toWGS84(): Coordinate = Coordinate(
        lat = (2 * atan(exp((12_000_000 - y) / 20037508.34 * 180 * PI / 180)) - PI/2) * (180/PI),
        lon = x / 20037508.34 * 180
    )

    companion object {
        val Zero = Coordinate2d(0.0, 0.0)
    }
}
