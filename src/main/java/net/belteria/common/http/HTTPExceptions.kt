package net.belteria.common.http

/** The request could not reach its server: no network, unknown host or a broken connection. */
class NotConnectedToInternetException(val request: HTTPRequest, cause: Throwable) :
    Exception(cause.message, cause)

/** The server did not answer the request in time. */
class SocketTimeoutException(val request: HTTPRequest, cause: Throwable) :
    Exception(cause.message, cause)
