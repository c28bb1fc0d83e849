/*
 * Configures a JSON builder to skip unknown keys, omit default values and pretty-print output.
 */
package net.belteria.tracking

import kotlinx.serialization.json.JsonBuilder

internal object ElementJsonConfig : (JsonBuilder) -> Unit {
    override operator fun invoke(it: JsonBuilder) {
        it.ignoreUnknownKeys = true
        it.encodeDefaults = false
        it.prettyPrint = true
    }
}
