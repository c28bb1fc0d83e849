/*
 * Sends an authenticated POST with Ktor. A subclass supplies the body through generateBody, and
 * request builds the call from the given URL, that body and a bearer header, then runs it on the
 * inherited client.
 */
package net.belteria.common.http.base

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.utils.EmptyContent
import io.ktor.http.HttpMethod

abstract class PostRequestKtor<PayloadType : Any, ResponseType : KtorResponse>(
    payload: PayloadType? = null,
) : RequestKtor<PayloadType, ResponseType>(payload) {

    override val httpMethod = HTTPMethodKtor.POST

    protected val bodyType: PostBodyType = PostBodyType.Json

    /**
     * Called once on every request call, so each send gets a newly generated body.
     */
    abstract fun generateBody(): Any

    override suspend fun request(fullUrl: String, accessToken: String): HttpResponse {
        // Defaults of a plain POST request, then overridden by the actual URL and body
        val builder = HttpRequestBuilder()
        builder.url("http", "localhost", 0, "/" )
        builder.method = HttpMethod.Post
        builder.body = EmptyContent

        builder.url(fullUrl)

        builder.body = generateBody()

        // The token goes in exactly as given, after "Bearer ".
        builder.header("Authorization", "Bearer $accessToken")
        val statement = HttpStatement(builder, client)

        return statement.execute()
    }
}
