/*
 * Describes one outgoing call for httpRequestAsyncImpl: URL, headers, verb, an optional raw body
 * and a timeout. Equality and hashing compare the body by content and leave the timeout out.
 * toString omits the body, while logString includes it.
 */
package net.belteria.common.http

import kotlin.text.decodeToString

data class HTTPRequest(
    val url: String,
    val headers: MutableMap<String, String> = mutableMapOf(),
    val requestMethod: HTTPMethod = HTTPMethod.GET,
    val body: ByteArray? = null,
    val timeOutSeconds: Int = 30
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HTTPRequest) return false

        if (url != other.url) return false
        if (headers != other.headers) return false
        if (requestMethod != other.requestMethod) return false
        // Arrays compare by identity, so bodies are compared by content, and two null bodies count
        // as equal.
        return if (body != null) {
            if (other.body == null) return false
            body.contentEquals(other.body)
        } else {
            other.body == null
        }
    }

    /**
     * Mirrors equals by excluding timeOutSeconds. Because headers is mutable, changing it after
     * the request is stored in a hash set shifts this value.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + headers.hashCode()
        result = 31 * result + requestMethod.hashCode()
        result = 31 * result + (body?.contentHashCode() ?: 0)
        return result
    }

    /**
     * Doesn't log the body.
     *
     * For more detailed description which could include the body use [logString].
     */
    override fun toString() = "HTTPRequest(url='$url', headers=$headers, requestMethod=${requestMethod}, timeOutSeconds=${timeOutSeconds})"

    fun logString(): String {
        return "$requestMethod: $url\n" +
                "$headers" +
                (if (body != null) "\n" + body.decodeToString() else "")
    }
}
