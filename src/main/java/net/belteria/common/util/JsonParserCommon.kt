package net.belteria.common.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.serializer
import net.belteria.common.error.CommonError
import net.belteria.common.error.BelteriaError

/**
 * Registers CommonError as the only concrete BelteriaError type this parser can decode
 * polymorphically.
 */
private val messageModule = SerializersModule {
    polymorphic(BelteriaError::class) {
        subclass(CommonError::class, serializer())
    }
}

val jsonCommonParser = Json {
    serializersModule = messageModule
    ignoreUnknownKeys = true
    isLenient = true
    // Polymorphic values are read as [type, value] arrays, so incoming BelteriaError payloads must
    // use that shape.
    useArrayPolymorphism = true
    allowSpecialFloatingPointValues = true
}
