/*
 * Splits a token on dots and decodes its first two segments, header and payload, from base64url
 * into JSON objects. Decoding or JSON failures are logged and turn the affected field into null
 * instead of throwing, so callers must check both fields.
 */
package net.belteria.common.http.jwt

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import net.belteria.common.http.Base64
import net.belteria.common.logger.Logging

data class JWT(
  val header: JsonObject?,
  val payload: JsonObject?,
) {
  companion object {
    /**
     * Only the first two dot-separated segments are read, and any third signature segment is
     * ignored and not verified. For example, "a.b.c" takes its header from "a" and its payload
     * from "b".
     */
    fun parse(token: String): JWT {
      val components = token.split(".")

      return JWT(
        header = if (components.size > 0) parseToJsonElement(components[0]) else null,
        payload = if (components.size > 1) parseToJsonElement(components[1]) else null,
      )
    }

    private fun parseToJsonElement(string: String?): JsonObject? {
      if (string == null) return null
      // JWT segments are base64url (RFC 7519): '-' and '_' stand for '+' and '/'
      val decoded = Base64.decode(string.replace('-', '+').replace('_', '/'))

      // A null from Base64.decode means the segment could not be decoded, so it is logged and that
      // JWT field becomes null.
      if (decoded == null) {
        Logging.logger("JWT").error("parse") { "Could not parse $string" }
        return null
      } else {
        return try {
          val json = Json.parseToJsonElement(decoded)
          json.jsonObject
        } catch (e: SerializationException) {
          Logging.logger("JWT").error("parse") { "Could not parse JWT component \"$string\"" }
          null
        }
      }
    }
  }
}
