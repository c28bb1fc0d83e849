/*
 * Sets up global logging by raising the level to DEBUG, creating a temp log file named with the
 * current day, and sending output to both the console and that file, then returns the file.
 */
package net.belteria.tracking.util

import net.belteria.common.io.File
import net.belteria.common.logger.Appender
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.FileAppender
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.logger.MultiAppender
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.concurrent.freeze

private fun createLogFile(context: Context): File =
    context.resourcesManager.createTempFile("BELTERIA_TRACKING_" + DateTime().format("yyyy-MM-dd"), ".txt")

private fun createLoggingAppender(logFile: File): Appender =
    MultiAppender(
        listOf(
            ConsoleOutputAppender,
            FileAppender(logFile)
        )
    )
    .freeze()

/**
 * Writes the shared Configuration state, so each call replaces the appender with one bound to a
 * newly created file.
 */
fun initLogger(context: Context): File {
    Configuration.logLevel = LoggingLevel.DEBUG
    val file = createLogFile(context)
    Configuration.appender = createLoggingAppender(file)

    return file
}
