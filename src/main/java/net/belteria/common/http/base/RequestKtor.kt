/*
 * Base for one typed HTTP call: a subclass supplies the method, endpoint, serializers and the
 * actual request, while run resolves the URL, sends it, and on a 2xx status decodes the body with
 * jsonNonstrict. Non-success statuses and thrown errors come back inside ResultKtor instead of
 * propagating. All instances share one client with expectSuccess off, so error statuses arrive as
 * responses rather than exceptions.
 */
package net.belteria.common.http.base

import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.http.isSuccess
import kotlinx.serialization.KSerializer
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.jsonNonstrict

abstract class RequestKtor<PayloadType, ResponseType>(
    protected val payload: PayloadType? = null,

    ) {

    /**
     * Lazy so the abstract logTag is read only after the subclass has finished constructing.
     */
    protected val logger: Logger by lazy { Logging.logger(logTag) }
    protected abstract val logTag: String
    protected abstract val httpMethod: HTTPMethodKtor
    protected abstract val endPoint: String
    protected abstract val payloadSerializer: KSerializer<PayloadType>?
    protected abstract val responseSerializer: KSerializer<ResponseType>
    val client: HttpClient = sharedClient

    private companion object {
        private val sharedClient: HttpClient = HttpClient { expectSuccess = false }
    }


    /**
     * Strips slashes from both ends of baseUrl, e.g. "host/api/" with endPoint "users" gives
     * "host/api/users".
     */
    protected open fun genereateUrl(baseUrl: String): String {
        return baseUrl.trim('/') + "/" + endPoint
    }


    suspend fun run(
        baseUrl: String = "", accessToken: String = "",
         fullUrl: String =""
    ): ResultKtor<ResponseType> {
        // A non-blank fullUrl wins; leaving both empty yields "/" followed by endPoint.
        val finalFullUrl = fullUrl.takeIf { it.isNotBlank() } ?: genereateUrl(baseUrl)

        try {
            val response = request(finalFullUrl, accessToken)
            logger.error{"Response Data: $response"}

            if (response.status.isSuccess()) {
                val parsedResponseData = parse(response)
                return ResultKtor(response = response, data = parsedResponseData)
            } else {
                logger.error { "Exception while running the request  and error: $response" }
                return ResultKtor(response = response, data = null)
            }

        } catch (e: Throwable) {
            // Also catches parse errors rethrown by parse, so callers receive the throwable rather
            // than an exception.
            logger.error(e) { "Exception while running the request" }
            return ResultKtor(response = null, data = null, throwable = e)
        }
    }

    protected abstract suspend fun request(fullUrl: String, accessToken: String): HttpResponse


    private suspend fun parse(httpResponse: HttpResponse): ResponseType {
        logger.trace { "Response: $httpResponse" }

        val jsonStr = try {
            httpResponse.readText()
        } catch (e: Throwable) {
            logger.error { "Could not convert body to json string! $httpResponse" }
            throw e
        }

        return try {
            logger.debug{"Response: $jsonStr"}
            onResponseLoaded(jsonNonstrict.decodeFromString(responseSerializer, jsonStr))
        } catch (e: Throwable) {
            logger.error(e) { "Exception while parsing response. $httpResponse" }
            throw e
        }
    }

    /**
     * Subclasses can override this to adjust the decoded value before it becomes the result data.
     */
    protected open fun onResponseLoaded(response: ResponseType): ResponseType {
        return response
    }
}
