@file:JvmName("PolygonKt")

package net.belteria.common.geo

/**
 * An empty list yields BoundingBox.Empty; otherwise the first box is unioned with itself, which
 * leaves it unchanged.
 */
fun List<Polygon>.boundingBox(): BoundingBox =
    fold(if (isNotEmpty()) first().boundingBox else BoundingBox.Empty, { acc, polygon -> acc.union(polygon.boundingBox)
    })
