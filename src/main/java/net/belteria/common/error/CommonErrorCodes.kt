/*
 * Names the numeric error codes; fromInt turns any unknown code, such as 2, into InternalError.
 */
package net.belteria.common.error

enum class CommonErrorCodes(val code: Int) {
    InternalError(1),
    NoInternetConnection(3),
    RequestTimeOut(4),
    Unauthorized(9),
    AccessTokenExpired(10);

    companion object {
        fun fromInt(code: Int): CommonErrorCodes = values().find { it.code == code } ?: InternalError
    }
}
