/*
 * Configures the Json used for bundles to ignore unknown keys, omit default values and
 * pretty-print its output.
 */
package net.belteria.tracking

import kotlinx.serialization.json.JsonBuilder

internal object BundleJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(jsonBuilder: JsonBuilder) {
        with(jsonBuilder) {
            ignoreUnknownKeys = true
            encodeDefaults = false
            prettyPrint = true
        }
    }
}
