/*
 * Sets a JSON builder to ignore unknown keys, leave out default values and indent output.
 */
package net.belteria.tracking

import kotlinx.serialization.json.JsonBuilder

internal object PrettyJsonConfig : (JsonBuilder) -> Unit {
    override operator fun invoke(it: JsonBuilder) {
        it.ignoreUnknownKeys = true
        it.encodeDefaults = false
        it.prettyPrint = true
    }
}
