/*
 * Turns maps and nested values into kotlinx.serialization JSON trees and text, recursing through
 * nested maps, iterables and arrays.
 */
package net.belteria.common.util.extensions.serialization

import kotlin.collections.toMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

fun Map<*, *>.toJsonString(): String {
    val json = Json
    val jsonObject = this.toJsonObject()
    return json.encodeToString(json.serializersModule.serializer<JsonObject>(), jsonObject)
}

fun Map<*, *>.toJsonObject(): JsonObject {
    // Keys pass through toString, so two keys with the same text collide and toMap keeps the last.
    return JsonObject(map { it.key.toString() to it.value.toJsonElement() }.toMap())
}

/**
 * Example: listOf(1, null, "a") becomes [1,null,"a"]; any other type, such as a Char, becomes its
 * toString as a JSON string.
 */
fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is Number -> JsonPrimitive( this)
    is String -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> this.toJsonObject()
    is Iterable<*> -> JsonArray(this.map { it.toJsonElement() })
    is Array<*> -> JsonArray(this.map { it.toJsonElement() })
    else -> JsonPrimitive(this.toString())
}
