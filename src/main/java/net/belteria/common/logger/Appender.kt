package net.belteria.common.logger

/** Where formatted log messages go, one method per level. */
interface Appender {
    fun trace(message: Any?)
    fun debug(message: Any?)
    fun info(message: Any?)
    fun warn(message: Any?)
    fun error(message: Any?)
}

/** Writes every message to standard output. */
object ConsoleOutputAppender : Appender {
    /**
     * All five levels print alike; nothing written here tells them apart.
     */
    override fun trace(message: Any?) = println(message)
    override fun debug(message: Any?) = println(message)
    override fun info(message: Any?) = println(message)
    override fun warn(message: Any?) = println(message)
    override fun error(message: Any?) = println(message)
}

/** Passes every message on to each of [appenders], in order. */
class MultiAppender(private val appenders: List<Appender>) : Appender {
    /**
     * The appenders are called in order. An exception from one stops the rest for that message.
     */
    override fun trace(message: Any?) = appenders.forEach { it.trace(message) }
    override fun debug(message: Any?) = appenders.forEach { it.debug(message) }
    override fun info(message: Any?) = appenders.forEach { it.info(message) }
    override fun warn(message: Any?) = appenders.forEach { it.warn(message) }
    override fun error(message: Any?) = appenders.forEach { it.error(message) }
}
