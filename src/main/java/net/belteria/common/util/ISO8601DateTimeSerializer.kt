/*
 * Converts DateTime values to and from ISO 8601 text, so kotlinx.serialization stores them as
 * plain strings via ISO8601Formatter.
 */
package net.belteria.common.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ISO8601DateTimeSerializer : KSerializer<DateTime> {

    /**
     * Declared as a STRING primitive, so formats such as JSON write a quoted string rather than an
     * object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ISO8601DateTimeSerializer", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DateTime) {
        val stringDate = ISO8601Formatter.format(value)
        String.serializer().serialize(encoder, stringDate)
    }

    override fun deserialize(decoder: Decoder): DateTime {
        val stringDate = String.serializer().deserialize(decoder)
        val dateTime = ISO8601Formatter.parse(stringDate)
        // ISO8601Formatter.parse signals bad input with null, which is turned into an exception
        // carrying the raw text.
        if (dateTime != null) {
            return dateTime
        } else {
            throw IllegalArgumentException("Could not parse \"$stringDate\"")
        }
    }
}
