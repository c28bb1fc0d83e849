/*
 * Models a tracking event as a serializable record: a timestamp, an action, and optional sections
 * for location, altitude, stops, route, vehicles, accelerometer, battery, beacons and
 * notifications. Action values are written as their jsonKey strings through ActionSerializer, and
 * several nested fields are marked transient, so they exist only in memory. createFilledSequence
 * turns a list of events, where later events may carry only some sections, into a lazy sequence of
 * merged events. It uses isFullEvent to decide which events reset the state carried over from
 * earlier ones. toJson and toJsonCompact render an event with kotlinx.serialization's Json.
 */
package net.belteria.tracking

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Coordinate2dSerializer
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Every property has a default, so a JSON object may leave any of them out and still decode.
 */
@Serializable
data class Event(
    @Serializable(with = ISO8601DateTimeSerializer::class) val datetime: DateTime = DateTime(),
    val action: Action = Action.None,
    val id: String? = null,

    val location: Location? = null,
    val altitude: Altitude? = null,
    val stopInfo: List<StopInfo>? = null,
    val routeInfo: Boolean? = null,
    val vehicleInfo: List<VehicleInfo>? = null,
    val accelerometer: Accelerometer? = null,
    val batteryInfo: BatteryInfo? = null,
    val beaconInfo: List<BeaconInfo>? = null,
    val notification: List<String>? = null
) {

    /**
     * JSON carries each entry's jsonKey, not its Kotlin name. Entries can therefore be renamed
     * without changing the wire format. Changing a jsonKey does change it, and the old string then
     * decodes as None. Keys must stay unique, because decoding takes the first entry whose key
     * matches.
     */
    @Suppress("EnumEntryName")
    @Serializable(with = Event.ActionSerializer::class)
    enum class Action(val jsonKey: String) {
        None("none"),
        Start("start"),
        Resume("resume"),
        Stop("stop"),
        BeaconUpdate("beacon_update"),
        BatteryUpdate("battery_update"),
        LocationUpdate("location_update"),
        LocationUnknown("location_unknown"),
        AltitudeUpdate("altitude_update"),
        StopFound("stop_found"),
        StopLost("stop_lost"),
        StopUpdate("stop_update"),
        RouteUpdate("route_update"),
        VehicleFound("vehicle_found"),
        VehicleLost("vehicle_lost"),
        VehicleUpdate("vehicle_update"),
        StatusDump("status_dump"),
        CheckIn("check_in"),
        CheckOut("check_out"),
        Accelerometer("accelerometer"),
        Notification("notification"),
    }

    object ActionSerializer : KSerializer<Action> {
        /**
         * A primitive STRING descriptor makes the action a bare JSON string, such as "stop_found",
         * rather than an object.
         */
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("Action", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: Action) {
            encoder.encodeString(value.jsonKey)
        }

        // Unknown keys fall back to Action.None
        override fun deserialize(decoder: Decoder): Action {
            val stringValue = decoder.decodeString()
            return Action.values().firstOrNull { it.jsonKey == stringValue } ?: Action.None
        }
    }

    /**
     * isMockLocation is transient. It is never written to JSON and is false in any decoded
     * Location, but createFilledSequence still carries it between in-memory events.
     */
    @Serializable
    data class Location(
        @Serializable(with = CoordinateSerializer::class) val wgs84: Coordinate? = null,
        val accuracy: Int? = null,
        val altitude: Double? = null,
        val level: Int? = null,
        val speed: Double? = null,
        val source: String? = null,
        @Transient val isMockLocation: Boolean = false
    )

    @Serializable
    data class Altitude(
        val pressure_kPA: Double? = null,
        val estimatedHeight: Double? = null
    )

    /**
     * coordinate, nets and isTransferStation are transient. They are absent from JSON and null
     * after decoding, so only the remaining fields round-trip.
     */
    @Serializable
    data class StopInfo(
        val id: String? = null,
        val parentId: String? = null,
        val name: String? = null,
        val parentName: String? = null,
        val distance: Double? = null,
        val level: Int? = null,
        @Transient val coordinate: Coordinate? = null,
        @Transient val nets: List<String>? = null,
        @Transient val isTransferStation: Boolean? = null
    )

    @Serializable
    data class VehicleInfo(
        val lineName: String? = null,
        val direction: String? = null,
        val id: String? = null
    ) {
        /**
         * nextStop, bytes and connectible are mutable body properties outside the constructor. The
         * equals and hashCode below ignore them, and toString leaves out connectible.
         */
        var nextStop: String? = null
        var bytes: String? = null
        var connectible: Connectible? = null

        override fun toString(): String {
            return "VehicleInfo(lineName=$lineName, direction=$direction, id=$id, nextStop=$nextStop, bytes=$bytes)"
        }

        /**
         * Two infos with the same lineName, direction and id are equal even when their mutable
         * fields differ. Sets and map keys therefore treat them as one entry.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is VehicleInfo) return false

            if (lineName != other.lineName) return false
            if (direction != other.direction) return false
            if (id != other.id) return false

            return true
        }

        /**
         * Combines the same three fields as equals with the 31 multiplier, counting null as 0, so
         * objects that are equal also hash alike.
         */
        override fun hashCode(): Int {
            var result = lineName?.hashCode() ?: 0
            result = 31 * result + (direction?.hashCode() ?: 0)
            result = 31 * result + (id?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * data has no default, so decoding fails when the JSON lacks it.
     */
    @Serializable
    data class Accelerometer(val data: List<Double>)

    /**
     * percent has no default, so decoding fails when the JSON lacks it.
     */
    @Serializable
    data class BatteryInfo(
        val percent: Int
    )

    /**
     * Every field except the transient distance is required in JSON. distance is never written and
     * is null after decoding.
     */
    @Serializable
    data class BeaconInfo(
        val type: String,
        val uuid: String,
        val major: Int,
        val minor: Int,
        val globalId: String,
        val level: Int,
        val elevation: Int,
        @Serializable(with = Coordinate2dSerializer::class) val coord: Coordinate2d,
        @Transient val distance: Double? = null
    )

    companion object {
        /**
         * Yields one merged event for each event after the first that isFullEvent reports as
         * partial. The first event and every full event only set the base and are never emitted.
         * An empty or one-element list therefore gives an empty sequence. The merging runs lazily,
         * as the sequence is iterated.
         */
        fun createFilledSequence(events: List<Event>): Sequence<Event> {
            if (events.isEmpty()) {
                return sequenceOf()
            }
            return sequence {
                // The first event becomes the base whether or not it is full.
                var baesItem = events[0]
                var index = 1
                while (true) {
                    if (index >= events.size) break
                    val current = events[index]
                    if (current.isFullEvent) {
                        baesItem = current
                    } else {
                        // Location is merged field by field, preferring current values, and
                        // isMockLocation is true if either side has it set. Battery comes from
                        // current when present. Altitude, stops, route, vehicles, accelerometer
                        // and beacons always come from the base. Action, datetime, id and
                        // notification always come from current. Example: the base has accuracy 10
                        // and battery 80, and current has accuracy 5 and no battery. The result
                        // has accuracy 5, battery 80, and the base's other location fields.
                        val newEvent = Event(
                            action = current.action,
                            location =
                            if (current.location == null) baesItem.location
                            else Location(
                                wgs84 = current.location.wgs84 ?: baesItem.location?.wgs84,
                                accuracy = current.location.accuracy ?: baesItem.location?.accuracy,
                                altitude = current.location.altitude ?: baesItem.location?.altitude,
                                level = current.location.level ?: baesItem.location?.level,
                                speed = current.location.speed ?: baesItem.location?.speed,
                                source = current.location.source ?: baesItem.location?.source,
                                isMockLocation = current.location.isMockLocation || (baesItem.location?.isMockLocation
                                ?: false)
                            ),
                            altitude = baesItem.altitude,
                            stopInfo = baesItem.stopInfo,
                            routeInfo = baesItem.routeInfo,
                            vehicleInfo = baesItem.vehicleInfo,
                            accelerometer = baesItem.accelerometer,
                            batteryInfo =
                            if (current.batteryInfo == null) baesItem.batteryInfo
                            else BatteryInfo(percent = current.batteryInfo.percent),
                            beaconInfo = baesItem.beaconInfo,
                            datetime = current.datetime,
                            id = current.id,
                            notification = current.notification,
                        )
                        // The merged event becomes the next base, so a later partial event
                        // inherits values built up from all earlier ones. For example, a speed set
                        // two events back survives until a full event arrives.
                        baesItem = newEvent
                        yield(baesItem)
                    }
                    index++
                }
            }
        }
    }

    /**
     * True when the event carries a section other than location and battery. createFilledSequence
     * takes those sections from its base, so such an event becomes the new base instead of being
     * merged and losing them.
     */
    val isFullEvent: Boolean
        get() = altitude != null || stopInfo != null || routeInfo != null || vehicleInfo != null ||
                accelerometer != null || beaconInfo != null

    /**
     * A new Json instance is built on each call. This form spans several lines, while
     * toJsonCompact puts the output on one line.
     */
    fun toJson(): String = Json { prettyPrint = true }.encodeToString(serializer(), this)

    fun toJsonCompact(): String = Json { prettyPrint = false }.encodeToString(serializer(), this)

    /**
     * Uses the same settings as toJsonCompact, but returns the JSON tree instead of text.
     */
    private fun toJsonElement(): JsonElement =
        Json { prettyPrint = false }.encodeToJsonElement(serializer(), this)

}
