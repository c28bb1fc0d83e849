@file:JvmName("HTTPClientKt")

package net.belteria.common.http

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException

import net.belteria.common.util.DateTime

/**
 * Returns an [HTTPResponse] describing if the request was successful.
 *
 * Exceptions will be converted to following types:
 * - [UnknownHostException]  -> [NotConnectedToInternetException]
 * - [java.net.SocketTimeoutException]  -> [SocketTimeoutException]
 * - [IOException]  -> [NotConnectedToInternetException]
 *
 * @param [request] A HTTPRequest that contains all the relevant information to send a request.
 * @return a [HTTPResponse] that contains all the data received from the http call.
 * @throws [NotConnectedToInternetException] in case of no internet connection
 * @throws [SocketTimeoutException] in case the http call times out
 */
suspend fun httpRequestAsync(request: HTTPRequest) = try {
    // Runs blocking I/O on the calling coroutine's thread.
    httpRequestAsyncImpl(
        request
    )
} catch (e: Throwable) {
    // Only the listed network exceptions are wrapped; UnknownHostException is tested before
    // IOException because it is a subclass.
    throw when (e) {
        is UnknownHostException -> {
            NotConnectedToInternetException(request, e)
        }

        is java.net.SocketTimeoutException -> {
            SocketTimeoutException(request, e)
        }

        is IOException -> {
            NotConnectedToInternetException(request, e)
        }

        else -> e
    }
}!!

fun httpRequestAsyncImpl(request: HTTPRequest): HTTPResponse {
    val requestTime = DateTime()
    val body = request.body
    // An explicit Content-Length header wins over the body size and throws NumberFormatException
    // if it is not numeric.
    val contentLength = request.headers[HTTPHeaders.contentLength]?.toLong() ?: body?.size?.toLong()
    val connection = getProxyAwareConnection(request)

    // Seconds are converted to the milliseconds that HttpURLConnection expects.
    connection.connectTimeout = request.timeOutSeconds * 1000
    connection.readTimeout = request.timeOutSeconds * 1000
    connection.requestMethod = request.requestMethod.name
    connection.useCaches = false
    connection.instanceFollowRedirects = true

    request.headers.forEach { (key, value) ->
        connection.addRequestProperty(key, value)
    }

    if (body != null) {
        // A body on GET or HEAD fails with IllegalStateException before anything is written.
        check(request.requestMethod !in listOf(HTTPMethod.GET, HTTPMethod.HEAD)) {
            "Request of type ${request.requestMethod} couldn't send a body."
        }
        // Adds the chunked header only when no length is known and the caller set no transfer
        // encoding.
        if (contentLength == null && connection.getRequestProperty(HTTPHeaders.transferEncoding) == null) {
            connection.addRequestProperty(HTTPHeaders.transferEncoding, "chunked")
        }
        if (contentLength != null) {
            // Streaming mode must be set before outputStream is requested; toInt truncates lengths
            // above Int.MAX_VALUE.
            connection.setFixedLengthStreamingMode(contentLength.toInt())
        } else {
            // Zero selects the default chunk size.
            connection.setChunkedStreamingMode(0)
        }
        connection.doOutput = true
        // Writing the body already opens the connection, so connect() below has no further effect
        // here.
        connection.outputStream.write(body)
    }

    connection.connect()

    // execute the HTTP request
    // this will throw an IOException if there is an error with the underlying TCP connection
    val statusCode = connection.responseCode

    // Status 400 and above have their body on errorStream; inputStream would throw for them.
    val responseBody = if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
        connection.inputStream?.readBytes()
    } else {
        connection.errorStream?.readBytes()
    }

    val headers: Map<String, List<String>> = connection.headerFields
    val status =
        HTTPStatusCode.fromCode(statusCode)
    return HTTPResponse(
        status,
        requestTime,
        headers,
        responseBody
    )
}

/**
 * Uses the system default proxy settings; a non-HTTP URL fails the cast with ClassCastException.
 */
private fun getProxyAwareConnection(request: HTTPRequest): HttpURLConnection {
    val url = URL(request.url)
    return url.openConnection() as HttpURLConnection
}
