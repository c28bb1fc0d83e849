/*
 * Builds one log line per call: a timestamp from ISO8601Formatter for the moment of formatting,
 * the level name, the bracketed logger name, the tag where given, then the message text from
 * toStringSafe. The throwable variants append the throwable's cause chain after the message.
 */
package net.belteria.common.logger

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter

object DefaultMessageFormatter: Formatter {

    override fun formatMessage(level: LoggingLevel, loggerName: String, tag: String?, msg: () -> Any, throwable: Throwable?): Any? =
        "${ISO8601Formatter.format(DateTime())} ${level.name}: [$loggerName] $tag ${msg.toStringSafe()}${throwableToString(throwable)}"

    override fun formatMessage(level: LoggingLevel, loggerName: String, tag: String?, msg: () -> Any): Any? =
        "${ISO8601Formatter.format(DateTime())} ${level.name}: [$loggerName] $tag ${msg.toStringSafe()}"

    override fun formatMessage(level: LoggingLevel, loggerName: String, msg: () -> Any): Any? =
        "${ISO8601Formatter.format(DateTime())} ${level.name}: [$loggerName] ${msg.toStringSafe()}"

    override fun formatMessage(level: LoggingLevel, loggerName: String, msg: () -> Any, throwable: Throwable?): Any? =
        "${ISO8601Formatter.format(DateTime())} ${level.name}: [$loggerName] ${msg.toStringSafe()}${throwableToString(throwable)}"

    private fun throwableToString(t:Throwable?):String{
        var excStr = ""
        // A null throwable gives an empty suffix, so the line ends at the message.
        var exe: Throwable? = t ?: return ""

        // Starts with t itself, so A caused by B appends ", Caused by: 'A's message', Caused by:
        // 'B's message'"; a throwable whose cause is itself ends the walk.
        while (exe != null && exe.cause != exe) {
            excStr += ", Caused by: '${exe.message}'"
            exe = exe.cause
        }
        return excStr
    }

}
