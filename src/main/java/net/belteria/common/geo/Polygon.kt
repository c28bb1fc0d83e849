package net.belteria.common.geo

import kotlin.collections.last

/**
 * The ring is implicitly closed: the last coordinate is paired with the first, so it need not
 * repeat the first point.
 */
data class Polygon(val coords: List<Coordinate2d>) {

    val boundingBox: BoundingBox by lazy { coords.boundingBox() }

    fun contains(coord: Coordinate2d): Boolean = contains(coord.x, coord.y)

    fun contains(x: Double, y: Double): Boolean {
        // early exit with bounding box test
        if (!boundingBox.contains(x, y)) {
            return false
        }

        // ray casting: the point is inside if a ray from it crosses the polygon edges an odd number of times
        return coords
            .foldIndexed(false to coords.last()) { _, acc, curr ->
                val prev = acc.second
                // True only when the edge straddles the horizontal line at y; horizontal edges
                // never count, which also keeps the division below from being used.
                val edgeTouch = (curr.y > y) != (prev.y > y)
                // X where the edge crosses the line at y, e.g. edge (0,0)-(2,2) at y=1 gives 1.
                val edgeTouchX = (prev.x - curr.x) * (y - curr.y) / (prev.y - curr.y) + curr.x

                (acc.first xor (edgeTouch && x < edgeTouchX)) to curr
            }
            .first
    }

    fun planarDistance(x: Double, y: Double): Double = planarDistance(Coordinate2d(x, y))
    /**
     * Points inside the polygon are at distance 0; outside, the distance is to the ring's edges,
     * the closing edge from the last coordinate to the first included.
     */
    fun planarDistance(coord: Coordinate2d): Double =
        if (contains(coord)) 0.0 else (coords + coords.first()).planarDistance(coord)

    fun mrcvDistance(x: Double, y: Double): Double = mrcvDistance(Coordinate2d(x, y))
    fun mrcvDistance(coord: Coordinate2d): Double =
        if (contains(coord)) 0.0 else (coords + coords.first()).mrcvDistance(coord)
}
