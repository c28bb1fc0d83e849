package net.belteria.common.logger

/** Generic interface to format log messages written to a logger. */
interface Formatter {
    /** Format a simple message with tag. */
    fun formatMessage(level: LoggingLevel, loggerName: String, tag: String?, msg: () -> Any): Any?

    /** Format a simple message with optional throwable and tag. */
    fun formatMessage(level: LoggingLevel, loggerName: String, tag: String?, msg: () -> Any, throwable: Throwable?): Any?

    /** Format a simple message. */
    fun formatMessage(level: LoggingLevel, loggerName: String, msg: () -> Any): Any?

    /** Format a simple message with optional throwable. */
    fun formatMessage(level: LoggingLevel, loggerName: String, msg: () -> Any, throwable: Throwable?): Any?
}


/**
Protection from a possible Exception being thrown when calling toString.
*/
fun (() -> Any).toStringSafe(): String = try {
    // Only Exception is caught, so an Error thrown by the lambda still propagates to the caller.
    this().toString()
} catch (e: Exception){
    "Log message invocation failed: $e"
}
