package net.belteria.common.logger

import java.util.concurrent.atomic.AtomicReference

object Configuration {

    /**
     * Each setting sits in its own AtomicReference so any thread can swap it and later reads see
     * the new value; the three are not updated together as one unit.
     */
    private val atomicLogLevel = AtomicReference<LoggingLevel>(LoggingLevel.INFO)
    private val atomicAppender = AtomicReference<Appender>(ConsoleOutputAppender)
    private val atomicFormatter = AtomicReference<Formatter>(DefaultMessageFormatter)

    /**
    Actual loglevel of the logging facility
    */
    var logLevel: LoggingLevel
        get() = atomicLogLevel.get()
        set(value) = atomicLogLevel.set(value)


    /**
    Appender used for all logs
    */
    var appender: Appender
        get() = atomicAppender.get()
        set(value) = atomicAppender.set(value)


    /**
    Formatter used to format the log output
    */
    var formatter: Formatter
        get() = atomicFormatter.get()
        set(value) = atomicFormatter.set(value)

}
