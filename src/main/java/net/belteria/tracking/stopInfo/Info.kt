package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon

/**
 * A stop (or stop area) of STOP_AREA.bin, with its area in MRCV coordinates.
 */
data class Info(
    val id: String?,
    val parentId: String?,
    val name: String?,
    val parentName: String?,
    val level: Short,
    val nets: List<Net>,
    val isTransferStation: Boolean,
    val geometry: Polygon,
) {
    /** A transport network serving the stop. */
    data class Net(val name: String)

    /** Planar distance in MRCV units from [coord] to the stop's area, 0 inside it. */
    fun distance(coord: Coordinate2d): Double = geometry.planarDistance(coord)
}
