/*
 * Tests whether a planar coordinate lies inside a region built from area polygons minus hole
 * polygons.
 */
package net.belteria.tracking.linkInfo

import net.belteria.common.geo.BoundingBox
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon
import net.belteria.common.geo.boundingBox
import net.belteria.common.logger.Logging

data class Info(val areas: List<Polygon>,
                val holes: List<Polygon>,
                val boundingBox: BoundingBox) {

    /**
     * The bounding box is derived from the areas alone; holes do not affect it.
     */
    constructor(areas: List<Polygon>, holes: List<Polygon>)
            : this(areas, holes, areas.boundingBox())

    fun contains(coord: Coordinate2d): Boolean = run {

        var result = false

        val areaCount = areas.count { it.contains(coord) }
        val holeCount = holes.count { it.contains(coord) }
        // Each polygon containing the point adds or subtracts one, e.g. one area and no hole gives
        // 1 (inside), one area and one hole gives 0 (outside).
        val count = areaCount - holeCount

        when (count) {
            0 -> {}
            1 -> result =true

            else -> Logging.logger("LinkInfo").let {
                it.error { "areaCount: $areaCount, holeCount: $holeCount, count: $count" }
                it.error { "coord: "+coord.toWGS84() }
                it.error { "areas: $areas" }
                it.error { "holes: $holes" }
            }

        }

        return@run result
    }
}
