/*
 * Decodes one tile's bytes into at most one Info. The layout is an int polygon count, then for
 * each polygon a type byte, a short coordinate count and that many int x/y pairs. The type byte
 * sorts each polygon into areas or holes.
 */
package net.belteria.tracking.linkInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon
import net.belteria.common.util.Context
import net.belteria.tracking.TileProvider
import net.belteria.tracking.util.BinaryReader

class Parser(fileName: String, context: Context): TileProvider.Parser<Info>(fileName, context) {

    override fun parseBytes(byteArray: ByteArray): List<Info> {

        val reader = BinaryReader(byteArray)

        // A count of zero or less leaves the loop with nothing to read, so the result is empty.
        val areaCount = reader.getInt()
        val areas: MutableList<Polygon> = mutableListOf()
        val holes: MutableList<Polygon> = mutableListOf()

        (1..areaCount).forEach { _ ->
            val isArea = isArea(reader)
            val example = (1..numCoords(reader)).map { _ ->
                val x = reader.getInt()
                val y = reader.getInt()
                // Coordinates are stored in hundredths, e.g. a stored 12345 becomes 123.45.
                return@map Coordinate2d(x / 100.0, y / 100.0)
            }
            val polygon = Polygon(example)
            if (isArea) {
                areas.add(polygon)
            } else {
                holes.add(polygon)
            }
        }

        return when {
            // A tile with no polygons yields no Info at all rather than an empty one.
            !areas.any() && !holes.any() -> emptyList()

            else -> listOf(Info(areas, holes))
        }
    }

    // A type byte of 0 marks an area, any other value a hole
    private fun isArea(reader: BinaryReader): Boolean {
        return reader.getByte() == 0
    }

    private fun numCoords(reader: BinaryReader): Int {
        return reader.getShort().toInt()
    }
}
