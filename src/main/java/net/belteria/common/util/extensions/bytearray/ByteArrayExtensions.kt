package net.belteria.common.util.extensions.bytearray

import kotlin.ExperimentalUnsignedTypes
import kotlin.UByteArray

private val digitsLowercase = "0123456789abcdef"
private val digitsUppercase = "0123456789ABCDEF"

@ExperimentalUnsignedTypes
fun UByteArray.toHexStr(uppercase: Boolean = true): String = buildString(this.size*2) {
    val hdigits = if (uppercase) digitsUppercase else digitsLowercase

    for (byte in this@toHexStr) {
        // A signed Byte sign-extends, but masking each nibble with 0xf keeps indices in 0..15.
        val i = byte.toInt()
        // For example, 0xAB gives 'A' then 'B'.
        append(hdigits[i shr 4 and 0xf]).append(hdigits[i and 0xf])
    }
}

fun ByteArray.toHexString(uppercase: Boolean = true): String = buildString(this.size*2) {
    val hdigits = if (uppercase) digitsUppercase else digitsLowercase

    for (byte in this@toHexString) {
        // For example, byte -1 becomes 0xFFFFFFFF, and the masks yield "FF".
        val i = byte.toInt()
        append(hdigits[i shr 4 and 0xf]).append(hdigits[i and 0xf])
    }
}

/**
 * Reads an Int from a ByteArray (uses little endian and does NOT check any bytes)
 */
fun ByteArray.readIntLE(idx: Int): Int =
    (this[idx].toInt() and 0xff) or
    ((this[idx + 1].toInt() and 0xff) shl 8 ) or
    ((this[idx + 2].toInt() and 0xff) shl 16) or
    ((this[idx + 3].toInt() and 0xff) shl 24)

/**
 * Reads a Short from a ByteArray (uses little endian and does NOT check any bytes)
 */
fun ByteArray.readShortLE(idx: Int): Short =
    ((this[idx].toInt() and 0xff) or
    ((this[idx + 1].toInt() and 0xff) shl 8)).toShort()
