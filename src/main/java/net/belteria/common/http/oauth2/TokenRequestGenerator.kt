/*
 * Builds an OAuth2 token request and decodes the reply. The caller fills a Payload and reads
 * request to get a form-encoded POST to url. After sending it, the caller passes the resulting
 * HTTPResponse to parseResponse. That returns a Response, or null when the status is unsuccessful
 * or the body is absent.
 */
package net.belteria.common.http.oauth2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

import net.belteria.common.http.HTTPHeaders
import net.belteria.common.http.HTTPMethod
import net.belteria.common.http.HTTPRequest
import net.belteria.common.http.HTTPResponse
import net.belteria.common.http.ParametersBuilder
import net.belteria.common.util.jsonNonstrict

class TokenRequestGenerator(
  val url: String,
  val payload: Payload,
) {
  /**
   * This is a getter, so each read builds a new HTTPRequest with a fresh headers map from the
   * current payload.
   */
  val request: HTTPRequest get() = HTTPRequest(
    url = url,
    headers = mutableMapOf(HTTPHeaders.contentType to "application/x-www-form-urlencoded"),
    requestMethod = HTTPMethod.POST,
    body = payload.toByteArray(),
  )

  data class Payload(
    val client_id: String?,
    val provider: String?,
    val grant_type: String?,
    val code: String?,
    val scope: String?,
    val redirect_uri: String?,
  ) {
    // Null fields are left out instead of being sent empty. For example, setting only client_id
    // and code yields a body with exactly two parameters.
    fun toByteArray(): ByteArray {
      val builder = ParametersBuilder()
      client_id?.let { builder.append("client_id", it) }
      provider?.let { builder.append("provider", it) }
      grant_type?.let { builder.append("grant_type", it) }
      code?.let { builder.append("code", it) }
      scope?.let { builder.append("scope", it) }
      redirect_uri?.let { builder.append("redirect_uri", it) }
      return builder.toString(false).encodeToByteArray()
    }
  }

  fun parseResponse(response: HTTPResponse): TokenRequestGenerator.Response? {
    return if (!response.statusCode.isSuccessful()) {
      null
    } else if (response.body == null) {
      null
    } else {
      // All four Response fields lack defaults, so a reply missing any of them makes decoding
      // throw instead of returning null.
      jsonNonstrict.decodeFromString<Response>(response.body!!.decodeToString())
    }
  }

  @Serializable
  data class Response(
    @SerialName("access_token") val accessToken: String,
    @SerialName("expires_in") val expiresIn: Long,
    @SerialName("token_type") val tokenType: String,
    val scope: String,
  )
}
