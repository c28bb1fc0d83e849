/*
 * Encodes a Coordinate2d as a list of two doubles, x then y, and reads the same shape back into a
 * point.
 */
package net.belteria.common.geo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object Coordinate2dSerializer : KSerializer<Coordinate2d> {
    /**
     * Performs the actual encoding and decoding in both directions.
     */
    private val doubleListSerializer = ListSerializer(Double.serializer())

    override fun serialize(encoder: Encoder, value: Coordinate2d) {
        return doubleListSerializer.serialize(encoder, listOf(value.x, value.y))
    }

    override fun deserialize(decoder: Decoder): Coordinate2d {
        // Destructuring takes the first two entries; a shorter list throws
        // IndexOutOfBoundsException and extra entries are dropped.
        return doubleListSerializer.deserialize(decoder).let { (x, y) ->
            Coordinate2d(x, y)
        }
    }

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.belteria.common.geo.Coordinate2d") {
        element("list", doubleListSerializer.descriptor)
    }
}
