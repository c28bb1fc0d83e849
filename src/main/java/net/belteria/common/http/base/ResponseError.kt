package net.belteria.common.http.base

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.belteria.common.error.CommonError

/**
 * Fields equal to their defaults are left out when encoding.
 */
private val json = Json {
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
        // The MessageID is mapped through ErrorCodes, and the text joins subject and message, e.g.
        // "Login: expired".
        return RequestError(ErrorCodes.fromInt(messageID), "$subject: $message")
    }

    fun toCommonError(): CommonError {
        return CommonError(ErrorCodes.fromInt(messageID).code, "$subject: $message")
    }

}
