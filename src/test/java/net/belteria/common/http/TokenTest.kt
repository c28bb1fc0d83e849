/*
 * Sends the request built by TokenRequestGenerator to a loopback server and checks the
 * form-encoded body and its content type. It then checks the parsed expiry and scope, and reads
 * the returned access token back with JWT.parse. A second test checks that a 401 reply gives no
 * response, and that a token with a non-JSON header and no payload segment parses to null header
 * and payload.
 */
package net.belteria.common.http

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.http.jwt.JWT
import net.belteria.common.http.oauth2.TokenRequestGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric's host, so the Ktor engine's coroutines meet Android's classes in its sandbox, not
// android-all on the plain class path, whose failed initialisation breaks later Robolectric classes
@RunWith(RobolectricTestRunner::class)
class TokenTest {

    /**
     * Binding port 0 lets the system pick a free port. url reads the chosen port back from the
     * running server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val url = "http://127.0.0.1:${server.address.port}/token"

    @After
    fun stopServer() = server.stop(0)

    /**
     * Encodes with the URL-safe alphabet and no padding, as JWT segments use. The parse must
     * therefore handle '-' and '_'.
     */
    private fun b64(s: String) = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(s.encodeToByteArray())

    @Test
    fun tokenRequestPostsTheFormAndItsAccessTokenParsesAsJwt() {
        // the payload's base64url has a '-'
        val jwt = b64("{\"alg\":\"HS256\"}") + "." + b64("{\"sub\":\"~~~\"}") + ".c2lnbmF0dXJl"
        // Set on the server thread by the handler, and read after runSync returns.
        var form = ""
        var contentType: String? = null
        server.createContext("/token") { exchange ->
            form = exchange.requestBody.readBytes().decodeToString()
            contentType = exchange.requestHeaders.getFirst("Content-Type")
            // A fixed token reply. expires_in and scope are the values checked against the parsed
            // response.
            val body = "{\"access_token\":\"$jwt\",\"expires_in\":3600,\"token_type\":\"Bearer\",\"scope\":\"tickets\"}".encodeToByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        val generator = TokenRequestGenerator(
            url, TokenRequestGenerator.Payload("app", null, "authorization_code", "a b", "tickets", "app://done")
        )

        // The request is expected to succeed, hence !!. parseResponse reads the response that
        // runSync returns.
        val response = generator.parseResponse(HTTPClient().runSync(generator.request))!!

        assertEquals("client_id=app&grant_type=authorization_code&code=a+b&scope=tickets&redirect_uri=app%3A%2F%2Fdone", form)
        assertEquals("application/x-www-form-urlencoded", contentType)
        // Compares both fields at once as a pair.
        assertEquals(3600L to "tickets", response.expiresIn to response.scope)
        val token = JWT.parse(response.accessToken)
        assertEquals("HS256", token.header!!["alg"]!!.jsonPrimitive.content)
        assertEquals("~~~", token.payload!!["sub"]!!.jsonPrimitive.content)
    }

    @Test
    fun aFailedTokenRequestAndABrokenJwtGiveNull() {
        server.createContext("/token") { exchange ->
            exchange.sendResponseHeaders(401, -1)
            exchange.close()
        }
        val generator = TokenRequestGenerator(url, TokenRequestGenerator.Payload("app", null, "refresh_token", null, null, null))
        // A non-success reply makes parseResponse return null instead of throwing.
        assertNull(generator.parseResponse(HTTPClient().runSync(generator.request)))

        // a header that is not JSON, and no payload segment at all
        val broken = JWT.parse(b64("not json"))
        assertNull(broken.header)
        assertNull(broken.payload)
    }
}
