/*
 * Reduces one Ktor call's outcome (response, decoded body, throwable) to a single CommonError, or
 * to null on success. error() checks a 4xx or 5xx status first, then a throwable, then a
 * ResponseError in a KtorResponse body.
 */
package net.belteria.common.http.base

import io.ktor.client.statement.HttpResponse
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.NotConnectedToInternetException
import net.belteria.common.http.SocketTimeoutException
import net.belteria.common.logger.Logging

data class ResultKtor<ResponseType>(
    val response: HttpResponse?,
    val data: ResponseType?,
    val throwable: Throwable? = null
) {

    private val logger = Logging.logger("Result")

    fun error(): CommonError? {
        // Any 400–599 status wins with an empty message, e.g. 503 gives CommonError(503, ""), even
        // if a throwable or body error exists.
        if (response != null && (response.status.value in 400..499 || response.status.value in 500..599)) {
            return CommonError(response.status.value, "")
        }
        throwable?.let {
            logger.debug(throwable) { "Result has throwable: $throwable" }
        }

        val error: ResponseError? = when (data) {
            is KtorResponse -> {
                data.error
            }
            else -> {
                null
            }
        }
        error?.let {
            logger.debug { "Result has error: $error" }
        }

        // A throwable outranks a body error, which is used only when there is no exception.
        return when {
            throwable != null -> {
                CommonError(throwableToErrorCode(), throwable.message ?: "")

            }
            error != null -> {
                error.toCommonError()
            }
            else -> {
                null
            }
        }
    }

    /**
     * Timeouts and lost connectivity get their own codes; any other throwable counts as an
     * internal error.
     */
    private fun throwableToErrorCode(): Int {
        return when (throwable) {
            is SocketTimeoutException -> CommonErrorCodes.RequestTimeOut.code
            is NotConnectedToInternetException -> CommonErrorCodes.NoInternetConnection.code
            else -> CommonErrorCodes.InternalError.code
        }
    }
}
