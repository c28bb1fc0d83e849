/*
 * Provides a base for typed HTTP calls, where each subclass supplies the serializers, endpoint,
 * method and content type. Both `run` and `runBlocking` build the URL, encode the payload to JSON
 * and build an `HTTPRequest` with headers. They send it through `HTTPClient`, decode the body into
 * `ResponseType` and wrap everything in a `Result`. `Result.error` then turns a failing status, a
 * caught throwable or an error carried by the decoded data into a `CommonError`.
 */
package net.belteria.common.http.base

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.HTTPClient
import net.belteria.common.http.HTTPHeaders
import net.belteria.common.http.HTTPMethod
import net.belteria.common.http.HTTPRequest
import net.belteria.common.http.HTTPResponse
import net.belteria.common.http.NotConnectedToInternetException
import net.belteria.common.http.SocketTimeoutException
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.jsonNonstrict

/**
 * A null payload means the request is sent with no body.
 */
abstract class Request<PayloadType, ResponseType>(protected val payload: PayloadType? = null) {

    protected open val requestContentType = "application/json"

    protected val logger: Logger by lazy { Logging.logger(logTag) }
    /**
     * This value is read only when `request` builds the `HTTPRequest`, so a subclass must change
     * it before calling `run` or `runBlocking`.
     */
    protected var timeoutInSeconds: Int = 30
    protected abstract val payloadSerializer: KSerializer<PayloadType>?
    protected abstract val responseSerializer: KSerializer<ResponseType>?
    protected abstract val logTag: String
    protected abstract val endPoint: String
    protected abstract val httpHeaderContentType: String
    protected abstract val httpMethod: HTTPMethod

    /**
     * Returns null when there is no payload or no serializer. With `encodeDefaults = false`,
     * fields still at their default values are left out of the JSON.
     */
    protected open fun payload(): String? = this.payload?.let {
        val serializer = payloadSerializer
        if (serializer != null) {
            val json = Json { encodeDefaults = false }
            json.encodeToString(serializer, it)
        } else {
            logger.error { "Payload serializer is missing" }
            null
        }
    }

    /**
     * Hook applied to every successfully decoded response before it is returned; by default it
     * passes the value through unchanged.
     */
    protected open fun onResponseLoaded(response: ResponseType) = response

    private fun request(url: String, body: String?, accessToken: String): HTTPRequest {
        val request = HTTPRequest(
            url = url,
            requestMethod = httpMethod,
            body = body?.encodeToByteArray(),
            timeOutSeconds = timeoutInSeconds
        )
        // An empty content type means no Content-Type header is set here.
        if (httpHeaderContentType.isNotEmpty()) {
            request.headers[HTTPHeaders.contentType] = httpHeaderContentType
        }
        // When a token is present, this step runs after the one above and overwrites Content-Type
        // with `requestContentType`. For example, a type of "text/plain" with token "abc" ends up
        // as Content-Type "application/json" and Authorization "Bearer abc".
        if (accessToken.isNotEmpty()) {
            request.headers[HTTPHeaders.authorization] = "Bearer $accessToken"
            request.headers[HTTPHeaders.contentType] = requestContentType
        }
        return request
    }

    /**
     * Returns null for a missing body, a whitespace-only body or a missing serializer. Decode
     * failures are logged and rethrown, so the caller's catch turns them into a `Result` carrying
     * the throwable.
     */
    protected open fun parse(httpResponse: HTTPResponse): ResponseType? {
        logger.trace { "Response: $httpResponse" }
        return httpResponse.body?.let {
            val data: ByteArray = it
            val json: String = try {
                data.decodeToString()
            } catch (t: Throwable) {
                logger.error { "Could not convert body to json string! $data" }
                throw t
            }

            val serializer = this.responseSerializer
            if (serializer != null) {
                try {
                    logger.debug { "Response: $json" }
                    // Checking the trimmed text lets a whitespace-only body yield null instead of
                    // a decode exception.
                    if (json.trim().isEmpty()) {
                        null
                    } else {
                        val result = jsonNonstrict.decodeFromString(serializer, json.trim())
                        onResponseLoaded(result)
                    }
                } catch (t: Throwable) {
                    logger.error(t) { "Exception while parsing response. $httpResponse" }
                    throw t
                }
            } else {
                logger.error { "Response serializer is missing" }
                null
            }
        }
    }

    /**
     * Slashes are trimmed from both ends of the base, so "/api/" with endpoint "users" gives
     * "api/users".
     */
    protected open fun requestURL(baseUrl: String): String {
        return "${baseUrl.trim('/')}/$endPoint"
    }

    /**
     * A non-blank `fullUrl` is used as is, and `baseUrl` and `requestURL` are then ignored.
     */
    suspend fun run(baseUrl: String = "", accessToken: String = "", fullUrl: String = ""): Result<ResponseType> {
        val url = if (fullUrl.isBlank()) requestURL(baseUrl) else fullUrl
        val body = payload()

        logger.debug { "Request: $url, has access token: ${accessToken.isNotEmpty()}" }
        body?.let {
            logger.debug { "Payload: $body" }
        }

        val request = request(url, body, accessToken)
        val response = try {
            HTTPClient().runAsync(request)
        } catch (t: Throwable) {
            logger.error(t) { "Exception while running the request $request" }
            // A transport failure returns at once with no response, so `Result.error` maps the
            // throwable to a code.
            return Result(response = null, data = null, throwable = t)
        }

        return try {
            // A non-success status skips parsing but keeps the response, so `error()` can report
            // that status.
            if (!response.statusCode.isSuccessful()) {
                logger.error { "Request $request failed with response $response" }
                Result(response = response, data = null)
            } else {
                Result(response = response, data = parse(response))
            }
        } catch (t: Throwable) {
            logger.error(t) { "Exception while running the request $request" }
            // If parsing throws, the response is dropped and only the throwable is kept.
            Result(response = null, data = null, throwable = t)
        }
    }

    /**
     * Unlike `run`, this takes no `fullUrl` and does not check the status, so the body is parsed
     * whatever the status code.
     */
    fun runBlocking(baseUrl: String, accessToken: String = ""): Result<ResponseType> {
        val url = requestURL(baseUrl)
        val body = payload()
        logger.debug { "Request: $url, has access token: ${accessToken.isNotEmpty()}" }
        body?.let {
            logger.debug { "Payload: $body" }
        }

        val request = request(url, body, accessToken)
        val response = try {
            HTTPClient().runSync(request)
        } catch (t: Throwable) {
            logger.error(t) { "Exception while running the request $request" }
            return Result(response = null, data = null, throwable = t)
        }

        return try {
            val data = parse(response)
            Result(response = response, data = data)
        } catch (t: Throwable) {
            logger.error(t) { "Exception while running the request $request" }
            Result(response = null, data = null, throwable = t)
        }
    }

    data class Result<ResponseType>(
        val response: HTTPResponse?,
        val data: ResponseType?,
        val throwable: Throwable? = null
    ) {
        private val logger = Logging.logger("Result")

        /**
         * Precedence is a 4xx or 5xx status first, then a throwable, then the `ResponseError` of
         * data that implements `Response`. The result is null when none of these is present.
         */
        fun error(): CommonError? {
            return if (response?.statusCode?.isClientError() == true || response?.statusCode?.isServerError() == true) {
                CommonError(response.statusCode.code, response.statusCode.message ?: "")
            } else {
                throwable?.let {
                    logger.debug { "Result has throwable: $it" }
                }
                val responseError = (data as? Request.Response)?.error
                responseError?.let {
                    logger.debug { "Result has error: $it" }
                }

                if (throwable != null) {
                    CommonError(throwableToErrorCode(), throwable.message ?: "")
                } else {
                    responseError?.toCommonError()
                }
            }
        }

        /**
         * Only reached when `throwable` is non-null. Any type other than the two network
         * exceptions maps to `InternalError`.
         */
        private fun throwableToErrorCode(): Int {
            return when (throwable) {
                is SocketTimeoutException -> {
                    CommonErrorCodes.RequestTimeOut.code
                }

                is NotConnectedToInternetException -> {
                    CommonErrorCodes.NoInternetConnection.code
                }

                else -> {
                    CommonErrorCodes.InternalError.code
                }
            }
        }
    }

    /**
     * Response types implement this so that `Result.error` can pull an error out of a successfully
     * decoded body.
     */
    interface Response {
        val error: ResponseError?
    }
}
