package net.belteria.tracking

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.concurrent.freeze
import net.belteria.common.util.jsonNonstrict

@Serializable
data class Bundle(
    val tripId: String? = null,
    @Required val format: String? = "2",
    val clientName: String? = null,
    val timestamps: Timestamps? = null,
    val wayPoints: List<WayPoint>? = null,
    val beacons: List<Beacon>? = null,
    val additionalInfo: AdditionalInfo? = null,
    val rawData: List<Event>? = null,
    val logs: List<LogEntry>? = null,
) {

    fun toJson(): String {
        // A new lenient Json is built on each call and keeps default values, so fields left at
        // null are still written.
        return Json { isLenient = true }.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Returns null for null input and for any decode failure, which is logged, never thrown. A
         * parsed bundle is frozen before it is returned.
         */
        fun fromJson(json: String?): Bundle? {
            if (json == null) return null
            return try {
                jsonNonstrict.decodeFromString<Bundle>(json).freeze()
            } catch (e: Exception) {
                bundleLogger.error(e) { "Failed to parse bundle" }
                return null
            }
        }
    }

    @Serializable
    data class Timestamps(
        @Serializable(with = ISO8601DateTimeSerializer::class) val begin: DateTime,
        @Serializable(with = ISO8601DateTimeSerializer::class) val end: DateTime,
        @Serializable(with = ISO8601DateTimeSerializer::class) val send: DateTime,
    ) {

        /**
         * Sets send to a new DateTime() at construction, so build this just before sending.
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

    @Serializable
    data class WayPoint(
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
    data class Stop(
        @Transient val name: String? = null,
        val id: String,
        @Transient val parentId: String? = null,
        val level: Int? = null,
        val distance: Double? = null,
    )

    @Serializable
    data class Line(
        val line: String,
        val direction: String,
        val id: String? = null,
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
            // Same fields as equals (uuid, major, minor) so equal beacons hash alike; datetime is
            // left out, so a set keeps one entry per beacon however often it is seen.
            return (uuid.hashCode() * 31 + major) * 31 + minor
        }
    }

    @Serializable
    data class AdditionalInfo(
        val deviceOS: String? = null,
        val deviceVersion: String? = null,
        val deviceName: String? = null,
        val appVersion: String? = null,
        val dataVersion: String? = null,
        val appName: String? = null,
    )

    @Serializable
    data class LogEntry(
        val text: String,
        val lvl: Int,
        @Serializable(with = ISO8601DateTimeSerializer::class) val datetime: DateTime,
    )
}
