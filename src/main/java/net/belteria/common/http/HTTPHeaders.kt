package net.belteria.common.http

/** Names of the HTTP headers the libraries set or read. */
object HTTPHeaders {
    /**
     * Content-Length and Transfer-Encoding describe how the body's size is told.
     */
    const val contentLength = "Content-Length"
    const val transferEncoding = "Transfer-Encoding"
    const val contentType = "Content-Type"
    const val authorization = "Authorization"
}
