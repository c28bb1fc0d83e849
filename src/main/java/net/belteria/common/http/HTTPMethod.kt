/*
 * Enumerates the request verbs, and each constant's name is sent verbatim as the HTTP method.
 */
package net.belteria.common.http

enum class HTTPMethod { GET, HEAD, POST, PUT, PATCH, DELETE }
