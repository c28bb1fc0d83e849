package net.belteria.common.logger

/** Hands out named loggers that write through the global [Configuration]. */
object Logging {
    /**
     * A new Logger is made on each call. It holds only its name, so separate instances behave
     * alike.
     */
    fun logger(name: String): Logger = Logger(name)
}
