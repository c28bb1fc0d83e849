/*
 * Writes objects onto an existing serialized stream, resetting instead of writing another stream
 * header.
 */
package net.belteria.tracking.io

import java.io.IOException
import java.io.ObjectOutputStream
import java.io.OutputStream

/**
 * Appends the stream for objects
 */
class AppendingObjectOutputStream(out: OutputStream) : ObjectOutputStream(out) {

    @Throws(IOException::class)
    override fun writeStreamHeader() {
        reset()
    }
}
