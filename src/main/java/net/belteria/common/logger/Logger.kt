/*
 * Turns log calls into formatted text and routes it to the appender method of the same level. The
 * level, formatter and appender are read from Configuration on each call, so changes there apply
 * at once.
 */
package net.belteria.common.logger

/**
 * A named logger. The message lambda is only run when its level passes [Configuration.logLevel];
 * the text is built by [Configuration.formatter] and handed to [Configuration.appender].
 */
class Logger(private val name: String) {

    fun trace(msg: () -> Any) = log(LoggingLevel.TRACE, null, null, msg)

    fun debug(msg: () -> Any) = log(LoggingLevel.DEBUG, null, null, msg)
    fun debug(tag: String, msg: () -> Any) = log(LoggingLevel.DEBUG, tag, null, msg)
    fun debug(throwable: Throwable, msg: () -> Any) = log(LoggingLevel.DEBUG, null, throwable, msg)

    fun error(msg: () -> Any) = log(LoggingLevel.ERROR, null, null, msg)
    fun error(tag: String, msg: () -> Any) = log(LoggingLevel.ERROR, tag, null, msg)
    fun error(throwable: Throwable, msg: () -> Any) = log(LoggingLevel.ERROR, null, throwable, msg)

    private fun log(level: LoggingLevel, tag: String?, throwable: Throwable?, msg: () -> Any) {
        // Enum levels compare by declaration order: with logLevel DEBUG, a TRACE call returns here
        // before msg is run.
        if (level < Configuration.logLevel) return
        val formatter = Configuration.formatter
        // No public method passes both a tag and a throwable, so exactly one of the three
        // formatter calls fits each call.
        val text = when {
            tag != null -> formatter.formatMessage(level, name, tag, msg)
            throwable != null -> formatter.formatMessage(level, name, msg, throwable)
            else -> formatter.formatMessage(level, name, msg)
        }
        val appender = Configuration.appender
        when (level) {
            LoggingLevel.TRACE -> appender.trace(text)
            LoggingLevel.DEBUG -> appender.debug(text)
            LoggingLevel.INFO -> appender.info(text)
            LoggingLevel.ERROR -> appender.error(text)
        }
    }
}
