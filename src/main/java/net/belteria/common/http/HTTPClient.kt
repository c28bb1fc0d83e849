package net.belteria.common.http

/** Sends [HTTPRequest]s; network failures come as the exceptions [httpRequestAsync] names. */
class HTTPClient {
    /**
     * Suspends the calling coroutine instead of blocking; runSync blocks the calling thread
     * instead.
     */
    suspend fun runAsync(request: HTTPRequest): HTTPResponse = httpRequestAsync(request)

    /** Blocks the calling thread until the response is there. */
    fun runSync(request: HTTPRequest): HTTPResponse =
        net.belteria.common.util.concurrent.runBlocking { httpRequestAsync(request) }
}
