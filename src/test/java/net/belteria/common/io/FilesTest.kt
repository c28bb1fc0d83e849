/*
 * Checks the resources manager and FileManager inside a Robolectric application. Assets can be
 * read whole or by an inclusive byte range, and a missing name gives false or null. A copy written
 * into the documents folder is what later reads and listings see. The second test builds a nested
 * folder, appends through a locked handle, reads text and byte slices back and removes the tree.
 * The third installs the file logger through initLogger and then resets the global logging
 * Configuration, so its appender and level do not carry into other tests.
 */
package net.belteria.common.io

import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.Logging
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.Context
import net.belteria.tracking.util.initLogger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilesTest {

    private val context = Context(RuntimeEnvironment.getApplication())
    private val resources = context.resourcesManager

    @Test
    fun assetsReadWholeOrInSlicesAndACopyInTheFilesFolderWins() {
        // The bundled asset is 254 bytes. The range 0..4 is inclusive, so the slice holds five
        // bytes.
        assertEquals(254, resources.readFile("STOP_AREA.bin")!!.size)
        // format 1, one node
        assertArrayEquals(byteArrayOf(1, 1, 0, 0, 0), resources.readFileSlice("STOP_AREA.bin", 0..4))
        assertTrue(resources.fileExists("dataVersion.json"))
        assertFalse(resources.fileExists("missing.bin"))
        assertNull(resources.readFile("missing.bin"))
        assertNull(resources.readFileSlice("missing.bin", 0..4))

        // A copy with the same name in the documents folder wins over the asset. readFileString
        // then returns "{}", and ls of "/" lists only that copy.
        File(resources.documentsFolder() + "/dataVersion.json").write("{}")
        assertEquals("{}", resources.readFileString("/dataVersion.json"))
        assertEquals(listOf("dataVersion.json"), resources.ls("/"))
    }

    @Test
    fun filesAreWrittenAppendedAndRemoved() {
        val dir = resources.documentsFolder() + "/a/b"
        assertTrue(FileManager.mkdirs(dir))
        val file = resources.createFileInDocumentsFolder("a/b/log.txt")
        assertTrue(file.create())
        file.useLocked {
            it.appendLine("one")
            it.append("two".encodeToByteArray())
        }
        // appendLine puts "\n" after "one", and append adds the raw bytes with no line break, so
        // the text is exactly "one\ntwo".
        assertEquals("one\ntwo", file.readText())
        // Inclusive range: bytes 2, 3 and 4 of "one\ntwo" are 'e', '\n' and 't'.
        assertArrayEquals("e\nt".encodeToByteArray(), file.readBytesSlice(2..4))
        assertEquals(listOf("log.txt"), FileManager.lsFiles(dir))
        assertEquals(listOf("b"), FileManager.lsDir(resources.documentsFolder() + "/a"))
        // Removing "a" also removes b and log.txt, so the file no longer exists and reading it
        // gives null.
        assertTrue(FileManager.rm(resources.documentsFolder() + "/a"))
        assertFalse(file.exists())
        assertNull(FileManager.readFile(file.path()))
    }

    @Test
    fun initLoggerWritesDebugMessagesWithTheirCausesToAFile() {
        val file = initLogger(context)
        try {
            val logger = Logging.logger("FilesTest")
            logger.debug { "hello" }
            // Trace is below the debug level set by initLogger, so this message writes no line.
            logger.trace { "not at debug level" }
            logger.error(IllegalStateException("outer", RuntimeException("inner"))) { "failed" }
            logger.debug("tag") { "tagged" }

            val lines = file.readText()!!.lines()
            assertTrue(file.path().startsWith(RuntimeEnvironment.getApplication().cacheDir.absolutePath))
            assertTrue(lines[0], lines[0].endsWith(" DEBUG: [FilesTest] hello"))
            // The cause chain is flattened onto the same line, one "Caused by: 'message'" for each
            // nested exception.
            assertTrue(lines[1], lines[1].endsWith(" ERROR: [FilesTest] failed, Caused by: 'outer', Caused by: 'inner'"))
            assertTrue(lines[2], lines[2].endsWith(" DEBUG: [FilesTest] tag tagged"))
            // Four parts: the three entries, then whatever follows the last line break.
            assertEquals(4, lines.size)
        } finally {
            // Restore the console appender and INFO level so the file logger does not stay
            // installed.
            Configuration.appender = ConsoleOutputAppender
            Configuration.logLevel = LoggingLevel.INFO
        }
    }
}
