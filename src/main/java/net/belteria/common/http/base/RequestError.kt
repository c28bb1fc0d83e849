/*
 * Models a request failure as a serializable error code plus message, optionally chained to an
 * inner error, and converts it to and from JSON through the shared json instance.
 */
package net.belteria.common.http.base

import kotlinx.serialization.Serializable
import net.belteria.common.error.CommonErrorCodes

@Serializable
data class RequestError(
    val code: CommonErrorCodes,
    val message: String,
    val inner: RequestError? = null
) {
    companion object {

        /**
         * Follows the cause chain recursively, giving every level the same code; a missing message
         * becomes empty.
         */
        internal fun fromThrowable(code: CommonErrorCodes, e: Throwable): RequestError {
            return RequestError(
                code,
                e.message ?: "",
                e.cause?.let { fromThrowable(code, it) }
            )
        }

        /**
         * Any decode failure yields null instead of throwing.
         */
        fun fromJson(str: String): RequestError? {
            return try {
                json.decodeFromString(RequestError.serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }

    fun toJson(): String {
        return json.encodeToString(RequestError.serializer(), this)
    }
}
