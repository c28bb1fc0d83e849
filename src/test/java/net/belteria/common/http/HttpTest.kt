/*
 * Sends requests to a loopback HttpServer that each test instance starts on a free port. answer
 * registers a path whose handler records the request in seen and replies with a chosen status,
 * delay and body. Two request types are used: a Request subclass and a PostRequestKtor subclass.
 * Both send a Query and read an Answer. The tests check what went over the wire, how the reply
 * parses, and how a bad status, an error object in the body, a timeout and a refused connection
 * become error codes. The server is stopped after each test.
 */
package net.belteria.common.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.base.KtorResponse
import net.belteria.common.http.base.PostRequestKtor
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.common.util.concurrent.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric's host, so the Ktor engine's coroutines meet Android's classes in its sandbox, not
// android-all on the plain class path, whose failed initialisation breaks later Robolectric classes
@RunWith(RobolectricTestRunner::class)
class HttpTest {

    /** What the loopback server saw of the last request. */
    private data class Seen(val method: String, val path: String, val headers: Map<String, String?>, val body: String)

    /**
     * Stays null until a handler runs. The handler sets it on the server's thread, and the test
     * reads it after run returns.
     */
    private var seen: Seen? = null
    /**
     * Binding port 0 lets the system choose a free port. base reads the chosen port back from the
     * running server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val base = "http://127.0.0.1:${server.address.port}"

    /**
     * Only the Authorization and Content-Type headers are kept. A header that is absent maps to
     * null through getFirst.
     */
    private fun answer(path: String, status: Int = 200, delayMillis: Long = 0, body: (Seen) -> String) {
        server.createContext(path) { exchange: HttpExchange ->
            val request = Seen(
                exchange.requestMethod, exchange.requestURI.path,
                listOf("Authorization", "Content-Type").associateWith { exchange.requestHeaders.getFirst(it) },
                exchange.requestBody.readBytes().decodeToString()
            )
            seen = request
            // Sleeping before replying lets a client timeout shorter than delayMillis fire first.
            Thread.sleep(delayMillis)
            val bytes = body(request).encodeToByteArray()
            // For this server, a length of -1 means no body, while 0 would mean a chunked body of
            // unknown length. So an empty reply must pass -1.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            // Closing the response stream completes the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    @After
    fun stopServer() = server.stop(0)

    @Serializable
    data class Query(val value: String)

    @Serializable
    data class Answer(val name: String, override val error: ResponseError? = null) : Request.Response, KtorResponse

    private class AnswerRequest(timeout: Int = 30) : Request<Query, Answer>(Query("x")) {
        init {
            // The timeout comes from the constructor. The timeout test passes 1 second against a
            // 2.5-second reply.
            timeoutInSeconds = timeout
        }
        override val payloadSerializer: KSerializer<Query> = Query.serializer()
        override val responseSerializer: KSerializer<Answer> = Answer.serializer()
        override val logTag = "AnswerRequest"
        /**
         * The endpoint is appended to the base URL: "$base/api/" plus "answer" gives the path
         * /api/answer that the server checks.
         */
        override val endPoint = "answer"
        override val httpHeaderContentType = "application/json"
        override val httpMethod = HTTPMethod.POST
    }

    private class AnswerRequestKtor : PostRequestKtor<Query, Answer>(Query("y")) {
        override val logTag = "AnswerRequestKtor"
        override val endPoint = "answer"
        override val payloadSerializer: KSerializer<Query> = Query.serializer()
        override val responseSerializer: KSerializer<Answer> = Answer.serializer()
        /**
         * The body is written by hand from the payload, so the payload must be set, which the
         * constructor ensures.
         */
        override fun generateBody(): Any = "{\"value\":\"${payload!!.value}\"}"
    }

    @Test
    fun requestPostsItsPayloadAndReadsTheAnswer() {
        // The reply echoes the length of the received body. {"value":"x"} is 13 characters, so the
        // name is "echo 13".
        answer("/api/answer") { "{\"name\":\"echo ${it.body.length}\"}" }
        // The token "token" must arrive as the header "Bearer token".
        val result = runBlocking { AnswerRequest().run("$base/api/", "token") }

        assertEquals(Seen("POST", "/api/answer", mapOf("Authorization" to "Bearer token", "Content-Type" to "application/json"), "{\"value\":\"x\"}"), seen)
        assertEquals("echo 13", result.data!!.name)
        assertNull(result.error())
        // the blocking form takes the same way
        assertEquals(result.data, AnswerRequest().runBlocking(base + "/api").data)
    }

    @Test
    fun ktorPostRequestSendsItsBodyWithTheBearerToken() {
        // The reply carries an extra field. The assertion below expects Answer("ktor"), so the
        // unknown key is ignored.
        answer("/answer") { "{\"name\":\"ktor\",\"extra\":1}" }
        // fullUrl is used as given, so the server sees the path /answer.
        val result = runBlocking { AnswerRequestKtor().run(fullUrl = "$base/answer", accessToken = "t") }

        assertEquals("POST" to "{\"value\":\"y\"}", seen!!.method to seen!!.body)
        assertEquals("Bearer t", seen!!.headers["Authorization"])
        assertEquals(Answer("ktor"), result.data)
        assertNull(result.error())
    }

    @Test
    fun errorsComeBackAsCommonErrors() {
        // A 404 with an empty body, sent with a length of -1.
        answer("/missing", status = 404) { "" }
        // A 200 whose body holds an error object: Subject and Message become the message "Login:
        // expired", and MessageID 10 becomes the code.
        answer("/refused", status = 200) { "{\"name\":\"n\",\"error\":{\"Subject\":\"Login\",\"Message\":\"expired\",\"MessageID\":10}}" }
        // Replies after 2.5 seconds, longer than the 1-second timeout used below.
        answer("/slow", delayMillis = 2500) { "{\"name\":\"late\"}" }
        // Binds a free port and closes it again, so nothing listens there and a connection is
        // refused.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }

        // A non-success status becomes the error code, here 404.
        assertEquals(404, runBlocking { AnswerRequest().run(fullUrl = "$base/missing") }.error()!!.code)
        assertEquals(CommonError(10, "Login: expired").toJson(), runBlocking { AnswerRequest().run(fullUrl = "$base/refused") }.error()!!.toJson())
        val timeout = runBlocking { AnswerRequest(timeout = 1).run(fullUrl = "$base/slow") }
        // A timed-out request keeps its exception as throwable and maps to the RequestTimeOut
        // code.
        assertTrue(timeout.throwable is SocketTimeoutException)
        assertEquals(CommonErrorCodes.RequestTimeOut.code, timeout.error()!!.code)
        // A refused connection is reported as NotConnectedToInternetException with the
        // NoInternetConnection code.
        val offline = runBlocking { AnswerRequest().run(fullUrl = "http://127.0.0.1:$closedPort/") }
        assertTrue(offline.throwable is NotConnectedToInternetException)
        assertEquals(CommonErrorCodes.NoInternetConnection.code, offline.error()!!.code)

        answer("/broken", status = 500) { "oops" }
        // The Ktor request also turns the status into the error code, here 500.
        assertEquals(500, runBlocking { AnswerRequestKtor().run(fullUrl = "$base/broken") }.error()!!.code)
        assertTrue(runBlocking { AnswerRequestKtor().run(fullUrl = "http://127.0.0.1:$closedPort/") }.throwable != null)
    }

    @Test
    fun aGetRequestMayNotCarryABody() {
        // A request built with only a URL and a body.
        val request = HTTPRequest("$base/x", body = byteArrayOf(1))
        // runCatching turns the exception from runSync into a value that can be checked.
        val error = runCatching { HTTPClient().runSync(request) }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
    }
}
