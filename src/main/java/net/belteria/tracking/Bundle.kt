/*
 * Models a trip bundle that is serialized to and from JSON with kotlinx.serialization, and builds
 * its waypoints from tracking events. Both toJson and fromJson build their Json instance from
 * BundleJsonConfig, so both directions share the same settings. fromEvents first runs the events
 * through yieldFilledEvents. It then splits them into index ranges that each start at a
 * stop-bearing event and builds one WayPoint per range. A waypoint whose stops match the previous
 * waypoint's first stop is merged into that previous waypoint instead of being appended.
 */
package net.belteria.tracking

import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.DeviceInfo
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.concurrent.freeze
import net.belteria.tracking.util.DataVersion

private const val BundleFormatVersion = "2"

@ConsistentCopyVisibility
@Serializable
data class Bundle internal constructor(
    val tripId: String? = null,
    @Required val format: String? = BundleFormatVersion,
    val clientName: String? = null,
    val timestamps: Timestamps? = null,
    val wayPoints: List<WayPoint>? = null,
    val beacons: List<Beacon>? = null,
    val additionalInfo: AdditionalInfo? = null,
    val rawData: List<Event>? = null,
    val logs: List<LogEntry>? = null,
) {

    @Serializable
    data class Timestamps(
        @Serializable(with = ISO8601DateTimeSerializer::class) val begin: DateTime,
        @Serializable(with = ISO8601DateTimeSerializer::class) val end: DateTime,
        @Serializable(with = ISO8601DateTimeSerializer::class) val send: DateTime,
    ) {

        /**
         * Fills send from a no-argument DateTime() each time a Timestamps is built through this
         * constructor.
         */
        constructor(
            begin: DateTime,
            end: DateTime,
        ) : this(
            begin = begin,
            end = end,
            send = DateTime(),
        )
    }

    @ConsistentCopyVisibility
    @Serializable
    data class Line internal constructor(
        val line: String,
        val direction: String,
        val id: String? = null,
    )

    @ConsistentCopyVisibility
    @Serializable
    data class Stop internal constructor(
        @Transient val name: String? = null,
        val id: String,
        @Transient val parentId: String? = null,
        val level: Int? = null,
        val distance: Double? = null,
    )

    @ConsistentCopyVisibility
    @Serializable
    data class WayPoint (
        @Serializable(with = ISO8601DateTimeSerializer::class) val appearTime: DateTime? = null,
        @Serializable(with = ISO8601DateTimeSerializer::class) val disappearTime: DateTime? = null,
        val locationAppear: Event.Location? = null,
        val locationDisappear: Event.Location? = null,
        val minAltitude: Double? = null,
        val maxAltitude: Double? = null,
        val stops: List<Stop>? = null,
        val lines: List<Line>? = null,
    )

    @Serializable
    data class Beacon(
        val uuid: String,
        val major: Int,
        val minor: Int,
        @Serializable(with = ISO8601DateTimeSerializer::class) val datetime: DateTime,
    ) {
        // Identity ignores the sighting time.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Beacon) return false
            if (uuid != other.uuid) return false
            if (major != other.major) return false
            return minor == other.minor
        }

        override fun hashCode(): Int {
            // Combines the same three fields that equals compares, so beacons that differ only in
            // datetime hash alike; with uuid hash h, major 1 and minor 2 this gives (h*31+1)*31+2,
            // wrapping on Int overflow.
            return (uuid.hashCode() * 31 + major) * 31 + minor
        }
    }

    /**
     * The SdkInfo members are supplied by delegation to the shared SdkInfo.info instance.
     */
    @ConsistentCopyVisibility
    @Serializable
    data class AdditionalInfo internal constructor(
        val deviceOS: String? = null,
        val deviceVersion: String? = null,
        val deviceName: String? = null,
        val appVersion: String? = null,
        val dataVersion: String? = null,
        val appName: String? = null,
    ) : SdkInfo by SdkInfo.info

    @Serializable
    data class LogEntry(
        val text: String,
        val lvl: Int,
        @Serializable(with = ISO8601DateTimeSerializer::class) val datetime: DateTime,
    )

    fun toJson(): String {
        /**
         * A fresh Json is configured on every call; because encodeDefaults is false, fields left
         * at their null defaults are omitted from the output.
         */
        val json = Json { BundleJsonConfig.invoke(this) }

        return json.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Returns null both for null input and for any decoding exception, so callers cannot tell
         * missing input from malformed input.
         */
        fun fromJson(json: String?): Bundle? {
            if (json == null) return null
            return try {
                val parsingJson = Json { BundleJsonConfig.invoke(this) }

                parsingJson.decodeFromString(serializer(), json).freeze()
            } catch (e: Exception) {
                bundleLogger.error(e) { "Failed to parse bundle" }
                // This return leaves fromJson directly after the failure has been logged.
                return null
            }
        }
    }
}

/**
 * bundleLogger receives the parse failures from fromJson.
 */
internal val bundleLogger = Logging.logger("Bundle")
internal val builderLogger = Logging.logger("BundleBuilder")

internal fun Bundle.AdditionalInfo.Companion.createWithContext(context: Context): Bundle.AdditionalInfo {
    val deviceInfo = DeviceInfo(context)

    // The arguments are positional: name goes to deviceOS, version to deviceVersion, and the data
    // version's name to dataVersion, so reordering them silently mislabels fields.
    return Bundle.AdditionalInfo(
        deviceInfo.name,
        deviceInfo.version,
        deviceInfo.deviceName,
        deviceInfo.appVersion,
        DataVersion.fromContext(context).name,
        deviceInfo.appName
    )
}

fun Bundle.WayPoint.Companion.fromEvents(events: List<Event>): List<Bundle.WayPoint> {
    // Empty input skips the fill step entirely.
    val eventsFilled = if (events.isEmpty()) emptyList() else sequence { yieldFilledEvents(events) }.toList()

    if (eventsFilled.none()) return emptyList()

    // A Start, Stop or StopFound event that carries stopInfo closes the open range, inclusive of
    // itself, and opens a new one. Such an event without stopInfo is ignored. For [Start+stops,
    // Move, StopFound+stops, StopLost+stops], this yields 0..2 and 2..3, so boundary events are
    // shared by neighbouring ranges.
    val eventStopGroups = sequence {
        var start = -1

        eventsFilled.forEachIndexed { ei, event ->
            if (
                event.action != Event.Action.StopFound
                && event.action != Event.Action.Start
                && event.action != Event.Action.Stop
            ) {
                // A lost stop closes the currently open group
                if (event.action == Event.Action.StopLost && event.stopInfo != null && start != -1) {
                    // A StopLost event without stopInfo does not close the range.
                    yield(start..ei)
                    start = -1
                }
                return@forEachIndexed
            }

            if (event.stopInfo != null) {
                if (start != -1) yield(start..ei)
                start = ei
            }


        }

        // A range still open at the end runs to the last event.
        if (start != -1) yield(start until eventsFilled.size)
    }.toList()

    if (eventStopGroups.none()) return emptyList()

    val builderWaypoints = mutableListOf<Bundle.WayPoint>()
    eventStopGroups.forEach { eventGroup ->
        val eventsGroup = eventsFilled.slice(eventGroup)

        // The first event of a range always opened it, so it has stopInfo and the !! below holds.
        val eventAppear = eventsGroup.first()
        // A disappearance is recorded only when the range ends on StopLost; a range that is closed
        // by the next stop event leaves it null.
        val eventDisappear = eventsGroup.last().let { if (it.action == Event.Action.StopLost) it else null }

        /**
         * Creating stops of given Events.
         * Mapping children Stopinfos to parent Stops.
         */
        val stops = eventAppear.stopInfo!!
            .groupBy { it.parentId }
            .map { stopGroups ->
                stopGroups.value.map {
                    // Throws if a stop has neither id nor parentId.
                    val id = (it.id ?: it.parentId)!!
                    // A child with id "a" and parent "p" keeps parentId "p"; an entry with only
                    // parent "p" becomes id "p" with no parentId.
                    val parentId = if (id != it.parentId) it.parentId else null
                    // Throws if both parentName and name are null.
                    val name = (it.parentName ?: it.name)!!
                    val level = it.level
                    val distance = it.distance

                    Bundle.Stop(name, id, parentId, level, distance)
                }
            }
            .flatten()
            .distinctBy { it.id }

        // Collects lines from every event in the range, drops entries lacking a name or direction,
        // and keeps the id of the first entry for each name and direction pair.
        val lines = eventsGroup.asSequence()
            .mapNotNull { it.vehicleInfo }
            .flatten()
            .filter { it.lineName != null && it.direction != null }
            .distinctBy { it.lineName to it.direction }
            .map { Bundle.Line(it.lineName!!, it.direction!!, it.id) }
            .toList()

        val minMaxAltitude = eventsGroup.minMaxAltitude()

        val tempBuilder = Bundle.WayPoint(
            eventAppear.datetime,
            eventDisappear?.datetime,
            eventAppear.location,
            eventDisappear?.location,
            minMaxAltitude.first,
            minMaxAltitude.second,
            stops,
            lines
        )

        // A merge happens only when both waypoints have stops and a new stop shares an id or
        // parent with the previous waypoint's first stop.
        if (
            builderWaypoints.isNotEmpty()
            && tempBuilder.stops.isNullOrEmpty() != true
            && builderWaypoints.last().stops.isNullOrEmpty() != true
            // Merge into the previous waypoint if one of the new stops matches its first stop
            && builderWaypoints.last().stops?.first()?.let { lastStop ->
                tempBuilder.stops?.let { tempStops ->
                    tempStops
                        .any { stop ->
                            stop.id == lastStop.id || stop.id == lastStop.parentId
                            || (stop.parentId != null && (stop.parentId == lastStop.parentId || stop.parentId == lastStop.id))
                        }
                }
            } == true
        ) {
            val previousBuilder = builderWaypoints.last()
            val aggregatedBuilder = Bundle.WayPoint(
                previousBuilder.appearTime,
                when (eventAppear.action) {
                    Event.Action.Stop -> tempBuilder.appearTime
                    else -> tempBuilder.disappearTime
                },
                previousBuilder.locationAppear,
                when (eventAppear.action) {
                    Event.Action.Stop -> tempBuilder.locationAppear
                    else -> tempBuilder.locationDisappear
                },
                if (previousBuilder.minAltitude != null && tempBuilder.minAltitude != null) min(previousBuilder.minAltitude!!, tempBuilder.minAltitude!!) else previousBuilder.minAltitude ?: tempBuilder.minAltitude,
                if (previousBuilder.maxAltitude != null && tempBuilder.maxAltitude != null) max(previousBuilder.maxAltitude!!, tempBuilder.maxAltitude!!) else previousBuilder.maxAltitude ?: tempBuilder.maxAltitude,
                (previousBuilder.stops!! + tempBuilder.stops!!)
                    .sortedBy { it.distance }
                    .distinctBy { it.id },
                previousBuilder.lines!!.union(tempBuilder.lines!!).toList()
            )

            // The merged stops become the anchor for the next comparison, and after sorting, their
            // first element may differ from before.
            builderWaypoints[builderWaypoints.size - 1] = aggregatedBuilder
        } else builderWaypoints.add(tempBuilder)
    }

    return builderWaypoints
}

/**
 * Returns the lowest and highest estimatedHeight in the list, or (null, null) when no event has
 * one. For heights 12.0, null and 8.5, it returns (8.5, 12.0).
 */
private fun List<Event>?.minMaxAltitude(): Pair<Double?, Double?> {
    if (isNullOrEmpty()) return null to null
    // -Double.MAX_VALUE is the true lowest double, whereas Double.MIN_VALUE is positive.
    var maxAltitude: Double = -Double.MAX_VALUE
    var minAltitude: Double = Double.MAX_VALUE

    forEach {
        it.altitude?.estimatedHeight?.let {
            minAltitude = min(minAltitude, it)
            maxAltitude = max(maxAltitude, it)
        }
    }

    // Unchanged sentinels mean no height was seen.
    return if (minAltitude != Double.MAX_VALUE && maxAltitude != -Double.MAX_VALUE) minAltitude to maxAltitude else null to null
}
