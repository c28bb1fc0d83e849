/*
 * Models an error body read from the JSON keys Subject, Message and MessageID, and converts it to
 * a RequestError or a CommonError. The shared json instance leaves default-valued properties out
 * when encoding.
 */
package net.belteria.common.http.base

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes

internal val json = Json {
    encodeDefaults = false
}

@Serializable
data class ResponseError(
    @SerialName("Subject")
    val subject: String,
    @SerialName("Message")
    val message: String,
    @SerialName("MessageID")
    val messageID: Int
) {
    fun toRequestError(): RequestError {
        // The MessageID is mapped through CommonErrorCodes, and the text joins subject and message, e.g.
        // "Login: expired".
        return RequestError(CommonErrorCodes.fromInt(messageID), "$subject: $message")
    }

    fun toCommonError(): CommonError {
        // Passes the numeric code of the mapped CommonErrorCodes entry, not the entry itself.
        return CommonError(CommonErrorCodes.fromInt(messageID).code, "$subject: $message")
    }

}
