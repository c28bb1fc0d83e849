package net.belteria.common.http

import java.net.URLEncoder

/** Collects name/value pairs and writes them form-URL-encoded, as in "a=1&b=x+y". */
class ParametersBuilder {
    /**
     * A list rather than a map, so duplicate names are kept and written in the order they were
     * appended.
     */
    private val parameters = mutableListOf<Pair<String, String>>()

    fun append(name: String, value: String) {
        parameters.add(name to value)
    }

    /** With [withQuestionMark] the text starts with "?", ready to follow a URL's path. */
    fun toString(withQuestionMark: Boolean): String =
        parameters.joinToString("&", prefix = if (withQuestionMark) "?" else "") { (name, value) ->
            "${encode(name)}=${encode(value)}"
        }

    /**
     * URLEncoder writes a space as "+" and "&" as "%26", so "x y&z" becomes "x+y%26z".
     */
    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")
}
