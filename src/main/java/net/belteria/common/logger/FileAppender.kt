/*
 * Writes each message, whatever its level, as one appended line in the given file, taking the
 * file's lock for every write.
 */
package net.belteria.common.logger

import java.util.concurrent.atomic.AtomicReference

import net.belteria.common.io.File
import net.belteria.common.io.FileManager

class FileAppender (file: File) : Appender{

    private val atomicFile = AtomicReference(file)

    init {
        // Parent directories are created only when the file is missing, using the path up to its
        // last '/'.
        if (!file.exists()) FileManager.mkdirs(file.path().substringBeforeLast('/'))
    }

    override fun trace(message: Any?) {
        // The string template writes a null message as "null".
        atomicFile.get().useLocked { it.appendLine("$message") }
    }

    override fun debug(message: Any?) {
        atomicFile.get().useLocked { it.appendLine("$message") }
    }

    override fun info(message: Any?) {
        atomicFile.get().useLocked { it.appendLine("$message") }
    }

    override fun warn(message: Any?) {
        atomicFile.get().useLocked { it.appendLine("$message") }
    }

    override fun error(message: Any?) {
        atomicFile.get().useLocked { it.appendLine("$message") }
    }

}
