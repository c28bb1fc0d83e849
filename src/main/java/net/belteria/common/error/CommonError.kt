/*
 * A serializable error with a numeric code, a message and a tag that defaults to the common
 * package name, which renders itself as JSON.
 */
package net.belteria.common.error

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

import net.belteria.common.util.jsonCommonParser

@Serializable
class CommonError(
    override val code: Int,
    override val message: String,
    override val tag: String = "net.belteria.common",
) : BelteriaError() {
    override fun toJson(): String {
        // Encoding goes through the shared jsonCommonParser, so that parser's settings shape the
        // output.
        return jsonCommonParser.encodeToString(this)
    }
}
