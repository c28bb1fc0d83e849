/*
 * Configures a JSON builder to skip unknown keys and omit default-valued properties.
 */
package net.belteria.tracking

import kotlinx.serialization.json.JsonBuilder

internal object CompactJsonConfig : (JsonBuilder) -> Unit {
    override operator fun invoke(it: JsonBuilder) {
        it.ignoreUnknownKeys = true
        it.encodeDefaults = false
    }
}
