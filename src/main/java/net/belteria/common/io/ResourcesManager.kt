/*
 * Reads resources from the app's private files directory first and falls back to packaged assets
 * when no file exists there, so a file under filesDir takes the place of the asset with the same
 * relative path. Slice and string reads use the same lookup. fileExists checks only assets, and ls
 * falls back to assets when the files directory yields no entries.
 */
package net.belteria.common.io

import android.content.Context

/**
 * Manages access to assets
 */
actual class ResourcesManager(private val ctx: Context)  {

    actual fun readFile(path: String): ByteArray? {
        // A path with exactly one slash has that slash removed, so "/a.json" becomes "a.json";
        // "/dir/a.json" has two slashes and stays unchanged.
        val p = if (path.countSubstring("/") == 1) { path.replaceFirst("/", "")}
        else {path}
        val fullPath ="${ctx.filesDir.absolutePath}/$p"

        if (FileManager.fileExists(fullPath)) {
            return FileManager.readFile(fullPath)
        }
        var buf: ByteArray? = null
        try {
            val inputStream = ctx.assets.open(p)
            buf = inputStream.readBytes()
            inputStream.close()
        } catch (ex: Exception) {
        }
        return buf
    }

    actual fun readFileSlice(path: String, range: IntRange): ByteArray? {
        val p = if (path.countSubstring("/") == 1) { path.replaceFirst("/", "")}
        else {path}
        val fullPath ="${ctx.filesDir.absolutePath}/$p"

        if (FileManager.fileExists(fullPath)) {
            return FileManager.readFileSlice(fullPath, range)
        }
        try {
            val buffer =  ByteArray(range.count())
            val assetFd = ctx.assets.openFd(p)
            val input = assetFd.createInputStream()
            input.skip(range.first.toLong())
            input.read(buffer, 0, range.count())
            input.close()
            assetFd.close()

            return buffer
        } catch(ex: Exception) {
            logger.error(ex) { "Failed to read file slice" }
        }
        return null
    }

    actual fun readFileString(path: String): String? {
        var decoded: String? = null
        val raw = readFile(path) ?: return null
        decoded = raw.decodeToString()

        return decoded
    }

    actual fun fileExists(path: String): Boolean {
        var ret = false
        try {
            ctx.assets.open(path).close()
            ret = true
        } catch (ex: Exception) {

        }
        return ret
    }

    actual fun ls(path: String): List<String> {
        val p = if(path.startsWith("/")) path else "/$path"
        // The files-directory path gets a leading slash, but assets are queried with the path
        // exactly as given.
        val fullPath ="${ctx.filesDir.absolutePath}$p"

        var ret = FileManager.ls(fullPath)
        if (ret.isEmpty()) {
            ret = ctx.assets.list(path)?.toList() ?: emptyList()
        }
        return ret
    }

    actual fun documentsFolder(): String = "${ctx.filesDir.absolutePath}"

    actual fun createFileInDocumentsFolder(name: String): File = File("${documentsFolder()}/$name")

    actual fun createTempFile(prefix: String, suffix: String): File {
        return File("${ctx.cacheDir.absolutePath}/${prefix}${suffix}")
    }
}
