/*
 * Builds a beacon record from a sender id shaped like uuid/id:major:minor, reading major and minor
 * as hexadecimal and storing the uppercased id as the type.
 */
package net.belteria.tracking.beaconInfo

import java.util.Locale
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.logger.Logging
import net.belteria.tracking.Event

fun Event.BeaconInfo.Companion.create(
    senderId: String,
    globalId: String,
    coord: Coordinate2d,
    level: Int,
    elevation: Int
): Event.BeaconInfo? {
    if (senderId.isEmpty()) {
        Logging.logger("Beacon.Info").error { "Can not create Info. senderId is empty! (globalId: $globalId, coord: $coord)" }
        return null
    }
    val splits = senderId.split("/")
    val uuid = splits[0]
    val majorMinor = splits[1].split(":")
    val id = majorMinor[0]
    // A non-hex part falls back to 0, so "x:1A:zz" gives major 26 and minor 0. A non-empty id
    // without the slash or both colons throws an index error instead.
    val major = majorMinor[1].toIntOrNull(16) ?: 0
    val minor = majorMinor[2].toIntOrNull(16) ?: 0
    return Event.BeaconInfo(
        uuid = uuid,
        type = id.uppercase(Locale.getDefault()),
        major = major,
        minor = minor,
        globalId = globalId,
        level = level,
        elevation = elevation,
        coord = coord
    )
}
