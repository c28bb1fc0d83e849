/*
 * Backs the platform File type with a java.io.File built from the given name and forwards each
 * query, read, write and append to it. No stream is kept open between calls, so calls may come in
 * any order.
 */
package net.belteria.common.io

import java.io.FileInputStream

/**
 * Wrapper for java.io.File
 */
actual class File actual constructor(fileName: String) {

    private val file = java.io.File(fileName)

    actual fun path(): String = file.absolutePath

    actual fun exists(): Boolean = file.exists()

    /**
     * A file that does not exist also has length 0, so it counts as empty here.
     */
    actual fun isEmpty(): Boolean = file.length() == 0L

    actual fun remove(): Boolean = file.deleteRecursively()

    actual fun read(): ByteArray? = file.readBytes()

    actual fun readBytesSlice(range: IntRange): ByteArray? {
        val input = FileInputStream(file)
        // Range 10..19 has count 10: skip 10 bytes, then fill a 10-byte buffer from offset 0.
        val buffer =  ByteArray(range.count())
        input.skip(range.first.toLong())
        input.read(buffer, 0, range.count())
        input.close()
        return buffer
    }

    actual fun close() { }

    actual fun readText(): String? = file.readText()

    actual fun create(): Boolean = file.createNewFile()

    actual fun append(text: String) = file.appendText(text)

    actual fun append(bytes: ByteArray) = file.appendBytes(bytes)

    actual fun appendLine(text: String): Unit = file.appendText("$text\n")

    actual fun write(text: String): Unit = file.writeText(text)

    actual fun write(bytes: ByteArray): Unit = file.writeBytes(bytes)

    actual fun useLocked(block: (File) -> Unit) { synchronized(this) {block(this)} }
}
