package net.belteria.common.util

import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.serialization.Serializable

/** A point in time with millisecond precision; serialized as an ISO 8601 string. */
@Serializable(with = ISO8601DateTimeSerializer::class)
data class DateTime(val millisSince1970: Long) : Comparable<DateTime> {

    /** Now. */
    constructor() : this(System.currentTimeMillis())

    /**
     * Only the milliseconds of the Date are kept.
     */
    constructor(date: Date) : this(date.time)

    /**
     * e.g. 1500 ms gives 1.5 s.
     */
    val secondsSince1970: Double get() = millisSince1970 / 1000.0

    /** Seconds from [other] to this time, positive when this time is later. */
    operator fun minus(other: DateTime): Double = (millisSince1970 - other.millisSince1970) / 1000.0

    /** Seconds that have passed since this time, positive for a time in the past. */
    fun secondsSinceNow(): Double = DateTime() - this

    /** Formats in the device's time zone with a [SimpleDateFormat] pattern, e.g. "yyyy-MM-dd". */
    fun format(pattern: String): String = SimpleDateFormat(pattern).format(Date(millisSince1970))

    /**
     * Orders by milliseconds alone, in line with the data class equality.
     */
    override fun compareTo(other: DateTime) = millisSince1970.compareTo(other.millisSince1970)

    /**
     * Always UTC with a trailing Z, whatever the device time zone.
     */
    override fun toString() = ISO8601Formatter.format(this)
}
