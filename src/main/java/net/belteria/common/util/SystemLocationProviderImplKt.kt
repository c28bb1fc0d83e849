@file:JvmName("SystemLocationProviderImplKt")

package net.belteria.common.util

import android.location.Location
import android.os.Build
import net.belteria.common.geo.Coordinate
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import java.util.Date

/**
 * Shared file-level logger for the location implementation.
 */
internal val logger: Logger = Logging.logger("SystemLocationProviderImpl")

/** Extension function to convert the [Location] object received from the Fused Location API to
 * our own [SystemLocation] representation
                   */
internal fun Location.toSystemLocation(): SystemLocation {

    return SystemLocation(
        wgs84 = Coordinate(
            lat = latitude,
            lon = longitude
        ).roundedValues(),
        isMockLocation = if (Build.VERSION.SDK_INT >= 18) isFromMockProvider else false,
        accuracy = accuracy.toDouble(),
        timeStamp = DateTime(Date(time)),
        speed = if (speed > 0) speed.toDouble() else null
    )
}
