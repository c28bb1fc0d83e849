/*
 * Distance helpers for Coordinate2d segments and polylines, plus a bounding box over points. Each
 * distance projects the point onto a segment, clamps the projection to the segment's ends and
 * measures with a passed-in metric, either mrcvDistance or planar distance. A polyline distance is
 * the minimum over its consecutive segments.
 */
@file:JvmName("CommonKt")

package net.belteria.common.geo

import kotlin.math.max
import kotlin.math.min

fun List<Coordinate2d>.mrcvDistance(point: Coordinate2d): Double {
    return this.distance(point) { a, b -> a.mrcvDistance(b) }
}

fun List<Coordinate2d>.planarDistance(point: Coordinate2d): Double {
    return this.distance(point) { a, b -> a.distance(b) }
}

inline fun List<Coordinate2d>.distance(
    point: Coordinate2d,
    distanceFunc: (Coordinate2d, Coordinate2d) -> Double,
): Double {
    var dist = Double.MAX_VALUE
    // This visits each consecutive pair of points. With fewer than two points the range is empty,
    // and Double.MAX_VALUE is returned.
    for (i in 0 until this.size - 1) {
        val start = this[i]
        val end = this[i + 1]
        val distanceSquared = start.distanceSquared(end)
        dist = min(
            dist, if (distanceSquared == 0.0) distanceFunc(start, point) else {
                // For start (0,0), end (2,0) and point (3,1), the dot product is 6 and 6 / 4 =
                // 1.5, which clamps to 1, so the end point is nearest.
                val t = max(
                    0.0,
                    min(1.0, coordinateDotProduct(
                        point - start,
                        end - start
                    ) / distanceSquared)
                )
                distanceFunc(point, start + ((end - start) * t))
            }
        )
    }
    return dist
}

fun mrcvDistanceToLine(a: Coordinate2d, b: Coordinate2d, point: Coordinate2d): Double {
    return distanceToLine(a, b, point) { a0, b0 -> a0.mrcvDistance(b0) }
}

fun planarDistanceToLine(a: Coordinate2d, b: Coordinate2d, point: Coordinate2d): Double {
    return distanceToLine(a, b, point) { a0, b0 -> a0.distance(b0) }
}

inline fun distanceToLine(
    a: Coordinate2d,
    b: Coordinate2d,
    p: Coordinate2d,
    distanceFunc: (Coordinate2d, Coordinate2d) -> Double,
): Double {
    val distanceSquared = a.distanceSquared(b)
    // This uses the same clamped projection for the single segment a to b; when a equals b, it
    // measures from a.
    return if (distanceSquared == 0.0) distanceFunc(a, p) else {
        val t = max(
            0.0,
            min(
                1.0, coordinateDotProduct(
                    p - a,
                    b - a
                ) / distanceSquared
            )
        )
        distanceFunc(p, a + ((b - a) * t))
    }
}


fun List<Coordinate2d>.boundingBox(): BoundingBox {
    var minX = Double.MAX_VALUE
    // Using -Double.MAX_VALUE rather than Double.MIN_VALUE, which is positive, lets all-negative
    // coordinates still set the maximum.
    var maxX = -Double.MAX_VALUE
    var minY = Double.MAX_VALUE
    var maxY = -Double.MAX_VALUE
    this.forEach { c ->
        minX = min(minX, c.x)
        maxX = max(maxX, c.x)
        minY = min(minY, c.y)
        maxY = max(maxY, c.y)
    }
    // An empty list keeps the sentinels, so the box runs from (MAX_VALUE, MAX_VALUE) to
    // (-MAX_VALUE, -MAX_VALUE) and is not BoundingBox.Empty.
    return BoundingBox(
        Coordinate2d(minX, minY),
        Coordinate2d(maxX, maxY)
    )
}
