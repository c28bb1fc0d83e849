/*
 * Wraps a polyline in projected coordinates, computing its bounding box once on first access and
 * delegating distance queries to functions on coords.
 */
package net.belteria.common.geo

data class Line(val coords: List<Coordinate2d>) {
    val boundingBox: BoundingBox by lazy { coords.boundingBox() }

    fun distance(x: Double, y: Double) = distance(Coordinate2d(x, y))
    fun distance(coord: Coordinate2d) = coords.planarDistance(coord)

    fun mrcvDistance(x: Double, y: Double) = mrcvDistance(Coordinate2d(x, y))
    fun mrcvDistance(coord: Coordinate2d) = coords.mrcvDistance(coord)
}
