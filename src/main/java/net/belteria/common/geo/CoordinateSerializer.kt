/*
 * Encodes a Coordinate as a list of two doubles, latitude first, and reads the same shape back;
 * this is the reverse of Coordinate2d's x-first order, since x is longitude.
 */
package net.belteria.common.geo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object CoordinateSerializer : KSerializer<Coordinate> {
    /**
     * Performs the actual encoding and decoding in both directions.
     */
    private val doubleListSerializer = ListSerializer(Double.serializer())

    override fun serialize(encoder: Encoder, value: Coordinate) {
        return doubleListSerializer.serialize(encoder, listOf(value.lat, value.lon))
    }

    override fun deserialize(decoder: Decoder): Coordinate {
        // Only the first two entries are used; a shorter list throws IndexOutOfBoundsException.
        return doubleListSerializer.deserialize(decoder).let { (lat, lon) ->
            Coordinate(lat, lon)
        }
    }

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.belteria.common.geo.Coordinate") {
        element("list", doubleListSerializer.descriptor)
    }
}
