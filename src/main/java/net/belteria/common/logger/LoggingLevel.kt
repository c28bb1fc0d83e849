package net.belteria.common.logger

/** Ordered from most to least verbose; a message is written when its level is at least the configured one. */
enum class LoggingLevel { TRACE, DEBUG, INFO, ERROR }
