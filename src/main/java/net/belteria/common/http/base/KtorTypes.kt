package net.belteria.common.http.base

/** HTTP methods of the Ktor request bases. */
enum class HTTPMethodKtor { POST }

/** How a POST body is encoded. */
enum class PostBodyType { Json }

/** A response body that may carry an error from the server. */
interface KtorResponse {
    /**
     * A null error means the response carries none.
     */
    val error: ResponseError?
}
