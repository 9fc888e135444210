/*
 * Runs AuthedRequest and HttpPressSender against an in-process HTTP server on the loopback
 * interface, whose reply status and body each test sets through the status and body fields. The
 * server logs every request it sees as "METHOD URI BODY" in requests, so a test can prove what
 * went out verbatim, or that nothing went out at all. Each test first writes the base URL and
 * credential through SafetyCore.config. send() then wraps a fixed PressRow and goes through the
 * real sender, so each HTTP status is mapped to a SendOutcome by the same code the app uses.
 */
package expo.modules.safetycore

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Phone
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** AuthedRequest and HttpPressSender against a loopback server that answers a chosen status. */
@RunWith(RobolectricTestRunner::class)
class AuthedRequestTest {
    private val app = RuntimeEnvironment.getApplication()
    private var status = 200
    private var body = ""
    private val requests = ArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestURI} ${String(exchange.requestBody.readAllBytes())}")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer the reply has no body, so leaving body empty gives a
            // bodiless response.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    init {
        // Each test is a new process.
        Phone.freshProcess()
    }

    @After
    fun stop() = server.stop(0)

    private fun send(): SendResult {
        // The incident id ends up in the posted path and the JSON payload is the body the server
        // should receive unchanged.
        val row = PressRow("01ARZ3NDEKTSV4RRFFQ69G5FAV", "{\"trigger\":\"t\"}", 1L, 1L, PressState.PENDING, 0, null, null, null, null, null, null, null)
        return HttpPressSender(app, SafetyCore.config(app)).send(row)
    }

    @Test
    fun aPathThatCouldNameAHostOrAnUnknownMethodOrTargetIsRefused() {
        SafetyCore.config(app).put(url, "cred", null)
        // One path lacks the leading slash, one starts with two slashes, one uses a backslash, one
        // carries a CR LF that would split a header line, and one is a full URL; each must throw
        // before any request is made.
        for (path in listOf("v1/x", "//evil.example/x", "/\\evil.example", "/v1/x\r\nhost: e", "https://evil.example/")) {
            assertThrows(IllegalArgumentException::class.java) { AuthedRequest.perform(app, "GET", path, null) }
        }
        assertThrows(IllegalArgumentException::class.java) { AuthedRequest.perform(app, "TRACE", "/v1", null) }
        // An extra fifth argument naming a host is refused the same way, and the check on requests
        // confirms that none of these calls reached the server.
        assertThrows(IllegalArgumentException::class.java) { AuthedRequest.perform(app, "GET", "/v1", null, "evil.example") }
        assertEquals(emptyList<String>(), requests)
    }

    @Test
    fun withoutACredentialNothingIsSentAndThePressIsRetried() {
        SafetyCore.config(app).put(url, null, null)
        assertEquals(AuthedRequest.STATUS_UNCONFIGURED, AuthedRequest.perform(app, "GET", "/v1", null)["status"])
        // With no credential the sender maps STATUS_UNCONFIGURED to RETRY with error
        // "unconfigured", and still nothing goes on the wire.
        assertEquals(SendResult(SendOutcome.RETRY, error = "unconfigured"), send())
        assertEquals(emptyList<String>(), requests)
    }

    @Test
    fun aPressPostsThePayloadVerbatimAndReadsTheReceipt() {
        SafetyCore.config(app).put(url, "cred", null)
        body = "{\"receivedAtMs\":${System.currentTimeMillis() + 60_000},\"recipients\":0}"
        val before = System.currentTimeMillis()
        val result = send()
        assertEquals("POST /v1/incidents/01ARZ3NDEKTSV4RRFFQ69G5FAV/panic {\"trigger\":\"t\"}", requests.single())
        assertEquals(SendOutcome.OK, result.outcome)
        // A recipients value of 0 in the body is kept as 0, while the absent rungsScheduled stays
        // null.
        assertEquals(0, result.recipients)
        assertNull(result.rungsScheduled)
        // receivedAtMs is fixed 60 s after the moment the body was built, and sentAtMs is taken
        // later, so sendToReceiveMs = receivedAtMs - sentAtMs is at most 60_000; the 59_000 floor
        // allows up to a second between the two readings.
        assertTrue(result.sendToReceiveMs!! in 59_000..60_000 + (System.currentTimeMillis() - before))
    }

    @Test
    fun eachFailureStatusIsRetriedOrDead() {
        SafetyCore.config(app).put(url, "cred", null)
        val expected = mapOf(401 to SendOutcome.RETRY, 408 to SendOutcome.RETRY, 429 to SendOutcome.RETRY,
            500 to SendOutcome.RETRY, 503 to SendOutcome.RETRY, 400 to SendOutcome.DEAD, 404 to SendOutcome.DEAD, 302 to SendOutcome.DEAD)
        // The server handler reads status at request time, so each pass of the loop answers with
        // the code just set.
        for ((code, outcome) in expected) {
            status = code
            assertEquals(SendResult(outcome, error = "http_$code"), send())
        }
        // A port taken from a ServerSocket that is closed at once has no listener, so the
        // connection is refused. The credential put earlier still applies, as the transport
        // outcome (not unconfigured) shows, and the error carries the exception's simple class
        // name.
        SafetyCore.config(app).put("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}", null, null)
        assertEquals(SendResult(SendOutcome.RETRY, error = "transport:ConnectException"), send())
    }
}
