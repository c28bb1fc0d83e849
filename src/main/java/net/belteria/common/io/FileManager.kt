/*
 * Answers file-system requests by path, building a new java.io.File on each call and keeping no
 * state between calls. The read methods first check that the path names an existing non-directory
 * and return null if it does not. The listing methods return bare entry names, not full paths, and
 * ls turns a missing or unlistable directory into an empty list.
 */
package net.belteria.common.io

import java.io.FileInputStream

/**
 * Provides access to operations on files
 */
actual object FileManager {

    actual fun exists(path: String): Boolean = java.io.File(path).exists()

    actual fun fileExists(path: String): Boolean {
        val file = java.io.File(path)
        return file.exists() && !file.isDirectory
    }

    actual fun readFile(path: String): ByteArray? {
        val file = java.io.File(path)
        if(!file.exists() || file.isDirectory)
            return null
        return file.readBytes()
    }

    actual fun readFileSlice(path: String, range: IntRange): ByteArray? {
        val file = java.io.File(path)
        if(!file.exists() || file.isDirectory)
            return null

        val input = FileInputStream(file)
        val buffer =  ByteArray(range.count())
        // Skips to range.first, then reads up to range.count() bytes into a buffer sized to the
        // range; 0..3 asks for four bytes from the start.
        input.skip(range.first.toLong())
        input.read(buffer, 0, range.count())
        input.close()
        return buffer
    }

    actual fun readFileText(path: String): String? {
        val file = java.io.File(path)
        if(!file.exists() || file.isDirectory)
            return null
        return file.readText()
    }

    actual fun ls(path: String): List<String> {
        val files = java.io.File(path).listFiles() ?: return ArrayList()

        return files.map { it.name }
    }

    actual fun lsDir(path: String): List<String> {
        // Only entries that are directories are kept, named in the order listFiles returned them.
        val files = java.io.File(path).listFiles()!!
        if(files.isEmpty()) return emptyList()

        val subdirsList = ArrayList<java.io.File>()
        for(file in files){
             if(file.isDirectory) subdirsList.add(file)
        }

        val subdirs: MutableList<String> = mutableListOf()
        for(file in subdirsList){
            subdirs.add(file.name)
        }
        return subdirs
    }

    actual fun lsFiles(path: String): List<String> {
        val files = java.io.File(path).listFiles()!!
        val filesList = ArrayList<java.io.File>()
        for (file in files) {
            // Everything that is not a directory is kept, so all non-directory entries are listed,
            // not only regular files.
            if(!file.isDirectory) {
                filesList.add(file)
            }
        }

        val fileNames: MutableList<String> = mutableListOf()
        for(file in filesList){
            fileNames.add(file.name)
        }
        return fileNames
    }

    actual fun cwd(): String = System.getProperty("user.dir")

    actual fun mkdir(path: String): Boolean = java.io.File(path).mkdir()

    actual fun mkdirs(path: String): Boolean = java.io.File(path).mkdirs()

    /**
     * Deletes a directory together with everything inside it; a plain file is deleted on its own.
     */
    actual fun rm(path: String): Boolean = java.io.File(path).deleteRecursively()


}
