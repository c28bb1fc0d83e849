package net.belteria.tracking.util

/**
 * Reads values one after another from [bytes], big-endian unless the name says LE. As with the
 * file slices, reads past the end give zeros.
 */
class BinaryReader(private val bytes: ByteArray) {
    private var position = 0

    /**
     * Past the end this gives 0 but still advances the position, so later reads stay in step.
     */
    private fun next(): Int = (if (position < bytes.size) bytes[position].toInt() and 0xff else 0).also { position++ }

    /** One unsigned byte, 0 to 255. */
    fun getByte(): Int = next()

    /**
     * The first byte read is the high byte, e.g. FF FE gives -2.
     */
    fun getShort(): Short = ((next() shl 8) or next()).toShort()

    /**
     * e.g. 34 12 gives 0x1234.
     */
    fun getShortLE(): Short = (next() or (next() shl 8)).toShort()

    /** Two bytes as an unsigned value, 0 to 65535. */
    fun getUShort(): Int = (next() shl 8) or next()

    fun getInt(): Int = (next() shl 24) or (next() shl 16) or (next() shl 8) or next()

    /**
     * A UTF-8 string after its byte length, which is written in 7-bit groups, lowest first, with
     * the high bit set on every byte but the last (one byte for lengths below 128).
     */
    fun getVariableLengthString(): String {
        var length = 0
        var shift = 0
        while (true) {
            val b = next()
            length = length or ((b and 0x7f) shl shift)
            // Stops after five bytes at most. e.g. AC 02 gives 44 + 2 * 128 = 300.
            if (b and 0x80 == 0 || shift > 28) break
            shift += 7
        }
        // decodeToString turns malformed UTF-8 into replacement characters instead of throwing.
        return ByteArray(length) { next().toByte() }.decodeToString()
    }

    /** The bytes not read yet; the position stays where it is. */
    fun getBytes(): ByteArray = if (position < bytes.size) bytes.copyOfRange(position, bytes.size) else ByteArray(0)
}
