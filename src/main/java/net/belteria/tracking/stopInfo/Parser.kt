package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon
import net.belteria.common.util.Context
import net.belteria.tracking.TileProvider
import net.belteria.tracking.util.BinaryReader

/**
 * Reads the stops of one tile: an Int count, then per stop the id, parent id, name and parent
 * name as variable-length strings (empty for none), a Short level, a transfer-station byte (1 for
 * yes), a byte with the number of nets followed by their names, and the area as a Short point
 * count with two Ints per point, scaled by 100 like the other tile files.
 */
class Parser(fileName: String, context: Context) : TileProvider.Parser<Info>(fileName, context) {

    override fun parseBytes(byteArray: ByteArray): List<Info> {
        val reader = BinaryReader(byteArray)
        // getInt is signed. A count of 0 or less gives an empty range and so no stops.
        return (1..reader.getInt()).map {
            // An empty string is read as none, so an empty id can't be told apart from a missing
            // one.
            val id = reader.getVariableLengthString().ifEmpty { null }
            val parentId = reader.getVariableLengthString().ifEmpty { null }
            val name = reader.getVariableLengthString().ifEmpty { null }
            val parentName = reader.getVariableLengthString().ifEmpty { null }
            val level = reader.getShort()
            // Any value other than 1 counts as no.
            val isTransferStation = reader.getByte() == 1
            // The count is an unsigned byte, so there are at most 255 nets.
            val nets = (1..reader.getByte()).map { Info.Net(reader.getVariableLengthString()) }
            // getShort is signed, so a count above 32767 reads as negative and gives no points.
            val coords = (1..reader.getShort()).map {
                val x = reader.getInt()
                val y = reader.getInt()
                // e.g. a stored 123456 becomes 1234.56.
                Coordinate2d(x / 100.0, y / 100.0)
            }
            Info(id, parentId, name, parentName, level, nets, isTransferStation, Polygon(coords))
        }
    }
}
