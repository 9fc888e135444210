package expo.modules.safetycore

import android.content.Intent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AppServer
import standin.Phone
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket

/** Each DEV receiver job: a broadcast into the receiver, as the start sends it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DevReceiverTest {
    private val serverOut = ByteArrayOutputStream()
    /**
     * The two name=number pairs give each press two recipients, which matches the recipients count
     * and the two notify lines asserted below.
     */
    private val server = AppServer(0, "Ann=+12125550100,Bob=+12125550101", "sms=0,call=60000", PrintStream(serverOut, true))
    private val url = "http://127.0.0.1:${server.port()}"
    /**
     * The ServerSocket is closed as soon as its port is read, so connections to deadUrl are
     * refused.
     */
    private val deadUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
    private val lines = ArrayList<String>()
    private lateinit var phone: Phone

    @Before
    fun boot() {
        phone = Phone(out = { lines.add(it) })
    }

    @After
    fun stop() = server.stop()

    private fun result(vararg extras: Pair<String, Any>): JSONObject = phone.broadcast(*extras).getJSONObject("result")

    private fun register() = result("cmd" to "register", "api" to url, "alert" to url)

    private fun press(): String = result("cmd" to "press").getString("incidentId")

    private fun row(id: String) = SafetyCore.store(phone.app).get(id)!!

    /**
     * Polls done every 20 ms of phone sleep, and check throws naming what once 20 s of wall time
     * have passed without it.
     */
    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            phone.sleep(20)
        }
    }

    private fun logged(text: String) = lines.any { text in it }

    @Test
    fun configureReportsMetadataNeverTheCredential() {
        // A credential is passed only to prove that the emitted line reports hasCredential and
        // never the secret; the whole line is searched, not just result.
        val line = phone.broadcast("cmd" to "configure", "alert" to url, "cred" to "s3cret-cred", "device" to "D1")
        val result = line.getJSONObject("result")
        assertEquals(url, result.getString("baseUrl"))
        assertTrue(result.getBoolean("hasCredential"))
        assertEquals("D1", result.getString("deviceId"))
        assertFalse("s3cret-cred" in line.toString())
    }

    @Test
    fun stage1MakesTheDeviceIdAndKeyOnce() {
        val first = result("cmd" to "stage1")
        val second = result("cmd" to "stage1")
        // The first stage1 stores a new id and makes the key, so created is true; the second finds
        // both in place and returns the same id with created false.
        assertTrue(Ulid.isCanonical(first.getString("deviceId")))
        assertTrue(first.getBoolean("created"))
        assertFalse(second.getBoolean("created"))
        assertEquals(first.getString("deviceId"), second.getString("deviceId"))
        assertTrue(first.getInt("publicKeyLength") > 0)
    }

    @Test
    fun registerStoresTheIssuedCredentialUnderTheStage1Id() {
        val deviceId = result("cmd" to "stage1").getString("deviceId")
        val first = register()
        assertEquals(200, first.getInt("status"))
        assertEquals(deviceId, first.getString("deviceId"))
        assertTrue(first.getBoolean("gotCredential"))
        // The first register stores a credential under the stage1 id; a second register of the
        // same device then reports reregistered true.
        assertFalse(first.getBoolean("reregistered"))
        assertTrue(SafetyCore.config(phone.app).credential()!!.isNotEmpty())
        assertTrue(register().getBoolean("reregistered"))
    }

    @Test
    fun authedReachesTheServerWithTheCredentialAndRefusesAHost() {
        // Before register there is no credential, so the authed command returns
        // STATUS_UNCONFIGURED without sending anything.
        assertEquals(AuthedRequest.STATUS_UNCONFIGURED, result("cmd" to "authed", "path" to "/v1/incidents/x").getInt("status"))
        register()
        // 404, not 401: the server knew the credential.
        assertEquals(404, result("cmd" to "authed", "path" to "/v1/incidents/x").getInt("status"))
        // A path naming another host makes the command itself fail with ok false, not a status.
        assertEquals(false, phone.broadcast("cmd" to "authed", "path" to "//evil.example/x").getBoolean("ok"))
    }

    @Test
    fun pressEndsSentOnceThroughTheSendThreadAndTheJob() {
        register()
        val id = press()
        // Waits for the scheduled job's log line for this incident with retire=true, after the
        // send thread has already tried the row.
        await("the job") { logged("job incident=$id retire=true") }
        val row = row(id)
        assertEquals(PressState.SENT, row.state)
        // attempts is 1, so the row was sent once and the later job did not send it again.
        assertEquals(1, row.attempts)
        assertEquals(2, row.recipients)
        assertEquals(2, row.rungsScheduled)
        assertTrue(row.serverReceivedAtMs!! > 0)
        // One notify line per contact in the server's log.
        assertEquals(2, serverOut.toString().lines().count { "notify" in it })
        assertEquals(200, result("cmd" to "authed", "method" to "get", "path" to "/v1/incidents/$id").getInt("status"))
    }

    @Test
    fun pressRefusesAMalformedIdAndKeepsNoRow() {
        // The id ends in I, which is not a Crockford character, so the press is refused before any
        // row is stored, as the empty queue shows.
        val line = phone.broadcast("cmd" to "press", "id" to "01ARZ3NDEKTSV4RRFFQ69G5FAI")
        assertEquals("bad_incident_id", line.getString("error"))
        assertEquals(0, result("cmd" to "queue").getJSONArray("rows").length())
    }

    @Test
    fun withTheServerDownTheRowStaysPendingAndTheJobRetriesUntilADrain() {
        register()
        // configure with only alert points alert traffic at the dead port, while the credential
        // from register stays in place.
        phone.broadcast("cmd" to "configure", "alert" to deadUrl)
        val id = press()
        // retire=false: the transport failure is retryable, so the job is kept and the row stays
        // PENDING with the failure recorded.
        await("the job") { logged("job incident=$id retire=false") }
        assertEquals(PressState.PENDING, row(id).state)
        assertEquals("transport:ConnectException", row(id).lastError)
        phone.broadcast("cmd" to "configure", "alert" to url)
        // drain returns the ids it attempted, and a successful send clears lastError.
        assertEquals(id, phone.broadcast("cmd" to "drain").getJSONArray("result").getString(0))
        assertEquals(PressState.SENT, row(id).state)
        assertNull(row(id).lastError)
    }

    @Test
    fun theLaunchDrainSendsWhatAnEarlierProcessLeftPending() {
        register()
        phone.broadcast("cmd" to "configure", "alert" to deadUrl)
        val id = press()
        // Waits only until one failed attempt is recorded; launch() then starts the app as a new
        // process would, and the drain at launch sends the row.
        await("an attempt") { row(id).attempts > 0 }
        phone.broadcast("cmd" to "configure", "alert" to url)
        phone.launch()
        await("the launch drain") { row(id).state == PressState.SENT }
    }

    @Test
    fun queueShowsCountsRowsPragmasAndTheDeviceKey() {
        register()
        val id = press()
        val queue = result("cmd" to "queue")
        // Exactly one row in any state, since the send thread may already have moved it from
        // PENDING.
        assertEquals(1, queue.getInt("pending") + queue.getInt("sent") + queue.getInt("dead"))
        assertEquals(id, queue.getJSONArray("rows").getJSONObject(0).getString("incidentId"))
        assertEquals(2, queue.getJSONObject("db").getInt("synchronous"))
        assertTrue(queue.getJSONObject("deviceKey").getBoolean("exists"))
        assertTrue(queue.getJSONObject("config").getBoolean("hasCredential"))
    }

    @Test
    fun resolveMarksOnce() {
        val id = press()
        // resolve needs no registration because it only marks the stored row; the second call
        // returns false because the row is already marked.
        assertTrue(result("cmd" to "resolve", "incidentId" to id).getBoolean("marked"))
        assertFalse(result("cmd" to "resolve", "incidentId" to id).getBoolean("marked"))
    }

    @Test
    fun newidIsACanonicalUlid() {
        assertTrue(Ulid.isCanonical(phone.broadcast("cmd" to "newid").getString("result")))
    }

    @Test
    fun dial911OpensTheDialer() {
        phone.broadcast("cmd" to "dial911")
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        val screen = phone.screens.last().intent
        assertEquals(Intent.ACTION_DIAL, screen.action)
        assertEquals("tel:911", screen.dataString)
    }
}
