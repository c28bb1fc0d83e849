/*
 * Computes SHA-256 digests of unsigned byte arrays, with Hash.sha256 delegating to the top-level
 * function.
 */
package net.belteria.common.crypto

import java.security.MessageDigest

import kotlin.ExperimentalUnsignedTypes
import kotlin.UByteArray

object Hash {
    @ExperimentalUnsignedTypes
    fun sha256(input: UByteArray): UByteArray {
        return sha256Impl(input)
    }
}

@ExperimentalUnsignedTypes
fun sha256Impl(input: UByteArray): UByteArray {
    // A fresh MessageDigest per call shares no state between callers; the bytes are reinterpreted
    // as signed and back, giving 32 bytes.
    return MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).toUByteArray()
}
