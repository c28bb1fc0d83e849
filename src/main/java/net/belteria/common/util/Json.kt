/*
 * Tolerant Json setup that skips unknown keys and accepts NaN and Infinity.
 */
package net.belteria.common.util

import kotlinx.serialization.json.Json

val jsonNonstrict = Json {
    isLenient = true
    ignoreUnknownKeys = true
    allowSpecialFloatingPointValues = true
    useArrayPolymorphism = true
}
