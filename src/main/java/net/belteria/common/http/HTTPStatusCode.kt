/*
 * Models an HTTP status as a numeric code plus an optional reason phrase, and keeps a catalog of
 * known statuses grouped into five lists by class. Equality and hashing look only at the number,
 * so a status built from a bare code matches the catalog entry with the same number. The range
 * checks work on the number alone, so they also classify codes that are not in the catalog. Lookup
 * by number walks the grouped lists in order and falls back to a message-less instance when
 * nothing matches.
 */
package net.belteria.common.http

/**
 * Although this is a data class, equals and hashCode are overridden below; the generated toString,
 * copy and componentN still include the message.
 */
data class HTTPStatusCode(
    val code: Int,
    val message: String? = null,
) {

    // Two status codes are equal when their numeric code matches, regardless of the message.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // The type check makes comparison with null or any other type fall through to false; for
        // example, HTTPStatusCode(404) == Not_Found is true even though the left side has a null
        // message.
        if (other is HTTPStatusCode) {
            return this.code == other.code
        }
        return false
    }

    /**
     * Returning the code keeps hashCode consistent with equals: instances equal by code share a
     * hash, so maps and sets keyed by status treat them as one key whatever their messages.
     */
    override fun hashCode(): Int {
        return code
    }

    /**
     * Each range test covers a whole class, not just the cataloged codes; for example,
     * fromCode(299) is not in the catalog yet isSuccessful() returns true.
     */
    fun isInformational() = code in 100..199

    fun isSuccessful() = code in 200..299

    fun isRedirect() = code in 300..399

    fun isClientError() = code in 400..499

    fun isServerError() = code in 500..599

    companion object {
        /**
         * Companion properties are initialized in textual order, so these constants must stay
         * above the grouped lists that reference them.
         */
        val Continue = HTTPStatusCode(100, "Continue")
        val Switching_Protocol = HTTPStatusCode(101, "Switching Protocol")
        val Processing = HTTPStatusCode(102, "Processing (WebDAV)")
        val Early_Hints = HTTPStatusCode(103, "Early Hints")
        val OK = HTTPStatusCode(200, "OK")
        val Created = HTTPStatusCode(201, "Created")
        val Accepted = HTTPStatusCode(202, "Accepted")
        val Non_Authoritative_Information = HTTPStatusCode(203, "Non-Authoritative Information")
        val No_Content = HTTPStatusCode(204, "No Content")
        val Reset_Content = HTTPStatusCode(205, "Reset Content")
        val Partial_Content = HTTPStatusCode(206, "Partial Content")
        val Multi_Status = HTTPStatusCode(207, "Multi-Status (WebDAV)")
        val Already_Reported = HTTPStatusCode(208, "Already Reported (WebDAV)")
        val IM_Used = HTTPStatusCode(226, "IM Used (HTTP Delta encoding)")
        val Multiple_Choice = HTTPStatusCode(300, "Multiple Choice")
        val Moved_Permanently = HTTPStatusCode(301, "Moved Permanently")
        val Found = HTTPStatusCode(302, "Found")
        val See_Other = HTTPStatusCode(303, "See Other")
        val Not_Modified = HTTPStatusCode(304, "Not Modified")
        val Use_Proxy = HTTPStatusCode(305, "Use Proxy")
        val unused = HTTPStatusCode(306, "unused")
        val Temporary_Redirect = HTTPStatusCode(307, "Temporary Redirect")
        val Permanent_Redirect = HTTPStatusCode(308, "Permanent Redirect")
        val Bad_Request = HTTPStatusCode(400, "Bad Request")
        val Unauthorized = HTTPStatusCode(401, "Unauthorized")
        val Payment_Required = HTTPStatusCode(402, "Payment Required ")
        val Forbidden = HTTPStatusCode(403, "Forbidden")
        val Not_Found = HTTPStatusCode(404, "Not Found")
        val Method_Not_Allowed = HTTPStatusCode(405, "Method Not Allowed")
        val Not_Acceptable = HTTPStatusCode(406, "Not Acceptable")
        val Proxy_Authentication_Required = HTTPStatusCode(407, "Proxy Authentication Required")
        val Request_Timeout = HTTPStatusCode(408, "Request Timeout")
        val Conflict = HTTPStatusCode(409, "Conflict")
        val Gone = HTTPStatusCode(410, "Gone")
        val Length_Required = HTTPStatusCode(411, "Length Required")
        val Precondition_Failed = HTTPStatusCode(412, "Precondition Failed")
        val Payload_Too_Large = HTTPStatusCode(413, "Payload Too Large")
        val URI_Too_Long = HTTPStatusCode(414, "URI Too Long")
        val Unsupported_Media_Type = HTTPStatusCode(415, "Unsupported Media Type")
        val Range_Not_Satisfiable = HTTPStatusCode(416, "Range Not Satisfiable")
        val Expectation_Failed = HTTPStatusCode(417, "Expectation Failed")
        val Im_a_teapot = HTTPStatusCode(418, "I'm a teapot")
        val Misdirected_Request = HTTPStatusCode(421, "Misdirected Request")
        val Unprocessable_Entity = HTTPStatusCode(422, "Unprocessable Entity (WebDAV)")
        val Locked = HTTPStatusCode(423, "Locked (WebDAV)")
        val Failed_Dependency = HTTPStatusCode(424, "Failed Dependency (WebDAV)")
        val Too_Early = HTTPStatusCode(425, "Too Early")
        val Upgrade_Required = HTTPStatusCode(426, "Upgrade Required")
        val Precondition_Required = HTTPStatusCode(428, "Precondition Required")
        val Too_Many_Requests = HTTPStatusCode(429, "Too Many Requests")
        val Request_Header_Fields_Too_Large = HTTPStatusCode(431, "Request Header Fields Too Large")
        val Unavailable_For_Legal_Reasons = HTTPStatusCode(451, "Unavailable For Legal Reasons")
        val Internal_Server_Error = HTTPStatusCode(500, "Internal Server Error")
        val Not_Implemented = HTTPStatusCode(501, "Not Implemented")
        val Bad_Gateway = HTTPStatusCode(502, "Bad Gateway")
        val Service_Unavailable = HTTPStatusCode(503, "Service Unavailable")
        val Gateway_Timeout = HTTPStatusCode(504, "Gateway Timeout")
        val HTTP_Version_Not_Supported = HTTPStatusCode(505, "HTTP Version Not Supported")
        val Variant_Also_Negotiates = HTTPStatusCode(506, "Variant Also Negotiates")
        val Insufficient_Storage = HTTPStatusCode(507, "Insufficient Storage (WebDAV)")
        val Loop_Detected = HTTPStatusCode(508, "Loop Detected (WebDAV)")
        val Not_Extended = HTTPStatusCode(510, "Not Extended")
        val Network_Authentication_Required = HTTPStatusCode(511, "Network Authentication Required")


        /**
         * Each grouped list holds one class in ascending code order, and allCodes searches the
         * lists in this order; the numbers are distinct, so at most one entry matches a given
         * code.
         */
        val informationalCodes = listOf(
            Continue,
            Switching_Protocol,
            Processing,
            Early_Hints,
        )
        val successfullCodes = listOf(
            OK,
            Created,
            Accepted,
            Non_Authoritative_Information,
            No_Content,
            Reset_Content,
            Partial_Content,
            Multi_Status,
            Already_Reported,
            IM_Used,
        )
        val redirectCodes = listOf(
            Multiple_Choice,
            Moved_Permanently,
            Found,
            See_Other,
            Not_Modified,
            Use_Proxy,
            unused,
            Temporary_Redirect,
            Permanent_Redirect,
        )
        val clientCodes = listOf(
            Bad_Request,
            Unauthorized,
            Payment_Required,
            Forbidden,
            Not_Found,
            Method_Not_Allowed,
            Not_Acceptable,
            Proxy_Authentication_Required,
            Request_Timeout,
            Conflict,
            Gone,
            Length_Required,
            Precondition_Failed,
            Payload_Too_Large,
            URI_Too_Long,
            Unsupported_Media_Type,
            Range_Not_Satisfiable,
            Expectation_Failed,
            Im_a_teapot,
            Misdirected_Request,
            Unprocessable_Entity,
            Locked,
            Failed_Dependency,
            Too_Early,
            Upgrade_Required,
            Precondition_Required,
            Too_Many_Requests,
            Request_Header_Fields_Too_Large,
            Unavailable_For_Legal_Reasons,
        )
        val serverCodes = listOf(
            Internal_Server_Error,
            Not_Implemented,
            Bad_Gateway,
            Service_Unavailable,
            Gateway_Timeout,
            HTTP_Version_Not_Supported,
            Variant_Also_Negotiates,
            Insufficient_Storage,
            Loop_Detected,
            Not_Extended,
            Network_Authentication_Required,
        )

        /**
         * The sequence is lazy and holds no copy of the entries: each traversal re-reads the five
         * lists in turn and stops at the first match, so a lookup costs at most one pass over all
         * entries.
         */
        val allCodes = sequence {
            yieldAll(informationalCodes)
            yieldAll(successfullCodes)
            yieldAll(redirectCodes)
            yieldAll(clientCodes)
            yieldAll(serverCodes)
        }

        // Unknown codes get a fresh instance without a message.
        fun fromCode(code: Int) = allCodes.firstOrNull { it.code == code }
            ?: HTTPStatusCode(code)

    }
}
