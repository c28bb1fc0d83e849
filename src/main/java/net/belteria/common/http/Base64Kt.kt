/*
 * Converts strings to and from standard Base64 through the JDK codec, using UTF-8 bytes.
 */
@file:JvmName("Base64Kt")

package net.belteria.common.http

/**
 * Malformed Base64 input throws IllegalArgumentException rather than returning null.
 */
internal fun base64Decode(string: String): String? =
    java.util.Base64.getDecoder().decode(string).decodeToString()

internal fun base64Encode(string: String): String? =
    java.util.Base64.getEncoder().encodeToString(string.encodeToByteArray())
