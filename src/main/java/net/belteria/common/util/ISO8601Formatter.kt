package net.belteria.common.util

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** Writes UTC times such as "2024-05-01T12:00:00.250Z" and reads any ISO 8601 time with an offset. */
object ISO8601Formatter {
    /**
     * ISO_INSTANT writes the fraction only when it is non-zero, e.g. "2024-05-01T12:00:00Z".
     */
    fun format(dateTime: DateTime): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(dateTime.millisSince1970))

    /** Null when [string] is not an ISO 8601 date-time with a zone offset. */
    fun parse(string: String): DateTime? = try {
        // A string without an offset, such as "2024-05-01T12:00", fails and gives null. Digits
        // below a millisecond are cut off.
        DateTime(OffsetDateTime.parse(string).toInstant().toEpochMilli())
    } catch (e: Exception) {
        null
    }
}
