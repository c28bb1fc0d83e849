package net.belteria.common.error

import kotlinx.serialization.Serializable

/** The base of the libraries' errors, decoded polymorphically by jsonCommonParser. */
@Serializable
abstract class BelteriaError {
    /**
     * Each concrete error supplies these values and its own JSON form.
     */
    abstract val code: Int
    abstract val message: String
    abstract val tag: String
    abstract fun toJson(): String
}
