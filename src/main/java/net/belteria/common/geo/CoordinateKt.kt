/*
 * Holds the free functions behind Coordinate2d's distance and dot-product methods, all in
 * projected plane units except the MRCV variant, which returns metres.
 */
@file:JvmName("CoordinateKt")

package net.belteria.common.geo

import kotlin.math.sqrt

fun coordinateDotProduct(a: Coordinate2d, b: Coordinate2d) = a.x * b.x + a.y * b.y

// Projects p onto the segment a-b and clamps the projection to the segment's end points
fun minDistanceToSegment(p: Coordinate2d, a: Coordinate2d, b: Coordinate2d): Double {
    var dX = b.x - a.x
    var dY = b.y - a.y

    // Zero-length segment, which also avoids dividing by zero below.
    if (dX == 0.0 && dY == 0.0) {
        return a.distance(p)
    }

    // r is the projection parameter along a-b, 0 at a and 1 at b: for a=(0,0), b=(10,0), p=(5,3),
    // r is 0.5, the foot is (5,0) and the distance is 3.
    val r = ((p.x - a.x) * dX + (p.y - a.y) * dY) / (dX * dX + dY * dY)

    if (r < 0) {
        return a.distance(p)
    }
    if (r > 1) {
        return b.distance(p)
    }

    return p.distance(Coordinate2d(
        a.x + r * dX,
        a.y + r * dY
    ))
}

fun coordinatePlanarDistance(a: Coordinate2d, b: Coordinate2d) =
    sqrt(
        (b.x - a.x).let { it * it } + (b.y - a.y).let { it * it }
    )

fun coordinateMRCVDistance(a: Coordinate2d, b: Coordinate2d) = a.toWGS84().distance(b.toWGS84())

fun coordinatePlanarDistanceSquared(a: Coordinate2d, b: Coordinate2d) =
    (b.x - a.x).let { it * it } + (b.y - a.y).let { it * it }
