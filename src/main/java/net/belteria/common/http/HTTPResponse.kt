/*
 * Holds the outcome of one call as built by httpRequestAsyncImpl: status, the time captured before
 * the request, response headers and the raw body. The code or error stream supplies that body.
 * Equality and hashing cover every field, including responseTime, and compare the body by content.
 */
package net.belteria.common.http

import net.belteria.common.util.DateTime

data class HTTPResponse(
    val statusCode: HTTPStatusCode,
    val requestTime: DateTime,
    val headers: Map<String, List<String>>,
    val body: ByteArray?
) {

    /**
     * Set by DateTime() when the object is built, not passed in. So copy() gets a new value
     * instead of carrying this one over.
     */
    val responseTime = DateTime()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HTTPResponse) return false

        if (statusCode != other.statusCode) return false
        if (requestTime != other.requestTime) return false
        if (headers != other.headers) return false
        if (body != null) {
            if (other.body == null) return false
            if (!body.contentEquals(other.body)) return false
        } else if (other.body != null) return false
        if (responseTime != other.responseTime) return false

        return true
    }

    override fun hashCode(): Int {
        var result = statusCode.hashCode()
        result = 31 * result + requestTime.hashCode()
        result = 31 * result + headers.hashCode()
        result = 31 * result + (body?.contentHashCode() ?: 0)
        result = 31 * result + responseTime.hashCode()
        return result
    }

    /**
     * Doesn't log the body.
     *
     * For more detailed description which could include the body use [logString].
     */
    override fun toString() =
        "HTTPResponse(" +
                "statusCode=$statusCode, " +
                "requestTime=$requestTime, " +
                "headers=$headers, " +
                "responseTime=$responseTime" +
                ")"

    /**
     * Prints the numeric code and message, then the headers, then the body decoded as UTF-8 when
     * it is present.
     */
    fun logString() =
        "${statusCode.code} / ${statusCode.message}\n" +
                "$headers" +
                "${if (body != null) "\n" + body.decodeToString() else ""}"
}
