/*
 * Reads the beacon table from a binary resource laid out as an int count, then for each record two
 * variable-length strings, two shorts and two ints. Each record goes through create, and any
 * record it rejects is skipped. An unreadable file yields an empty list.
 */
package net.belteria.tracking.beaconInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.util.BinaryReader

internal object Parser {
    private val logger = Logging.logger("Beacon.Parser")

    fun parseFile(file: String, context: Context): List<Event.BeaconInfo> {
        logger.trace { "Parsing $file" }
        val content = context.resourcesManager.readFile(file)
            ?: return logger.error { "Could not read $file" }.let {
                emptyList()
            }
        val binaryReader = BinaryReader(content)
        val count = binaryReader.getInt()
        logger.trace { "Reading $count beacons from $file" }
        val ret = mutableListOf<Event.BeaconInfo>()
        // A count of zero or less gives an empty range, so no records are read.
        for (i in 1..count) {
            val senderId = binaryReader.getVariableLengthString()
            val globalId = binaryReader.getVariableLengthString()
            val level = binaryReader.getShort()
            val elevation = binaryReader.getShort()
            // Coordinates are stored as integers in hundredths, so 1234 becomes 12.34.
            val longitude = binaryReader.getInt() / 100.0
            val latitude = binaryReader.getInt() / 100.0
            Event.BeaconInfo.create(senderId, globalId, Coordinate2d(longitude, latitude), level.toInt(), elevation.toInt())
                ?.let { ret.add(it) }
        }
        return ret
    }
}
