/*
 * Declares, with expect, the file access the common code uses. File stands for one file,
 * FileManager works on plain paths, and ResourcesManager covers the bundled data files and the
 * documents and temp folders. Each platform supplies the actual implementation, so the behaviour
 * of these members is defined there.
 */
package net.belteria.common.io

/** A file on the device's file system. */
expect class File(fileName: String) {
    fun path(): String
    fun exists(): Boolean
    fun isEmpty(): Boolean
    fun remove(): Boolean
    /**
     * Reads return nullable arrays and strings, so callers must handle a null result.
     */
    fun read(): ByteArray?
    fun readBytesSlice(range: IntRange): ByteArray?
    fun close()
    fun readText(): String?
    fun create(): Boolean
    fun append(text: String)
    fun append(bytes: ByteArray)
    fun appendLine(text: String)
    fun write(text: String)
    fun write(bytes: ByteArray)
    fun useLocked(block: (File) -> Unit)
}

/** Operations on paths of the file system. */
expect object FileManager {
    fun exists(path: String): Boolean
    fun fileExists(path: String): Boolean
    fun readFile(path: String): ByteArray?
    fun readFileSlice(path: String, range: IntRange): ByteArray?
    fun readFileText(path: String): String?
    fun ls(path: String): List<String>
    fun lsDir(path: String): List<String>
    fun lsFiles(path: String): List<String>
    fun cwd(): String
    fun mkdir(path: String): Boolean
    fun mkdirs(path: String): Boolean
    fun rm(path: String): Boolean
}

/** The app's bundled data files and its documents and temp folders. */
expect class ResourcesManager {
    fun readFile(path: String): ByteArray?
    fun readFileSlice(path: String, range: IntRange): ByteArray?
    fun readFileString(path: String): String?
    fun fileExists(path: String): Boolean
    fun ls(path: String): List<String>
    fun documentsFolder(): String
    /**
     * Both creators return a File, so the result is used through the File methods above.
     */
    fun createFileInDocumentsFolder(name: String): File
    fun createTempFile(prefix: String, suffix: String): File
}
