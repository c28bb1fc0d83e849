/*
 * Exposes string Base64 encoding and decoding through a singleton object.
 */
package net.belteria.common.http

object Base64 {
    fun encode(string: String): String? = base64Encode(string)
    fun decode(string: String): String? = base64Decode(string)
}
