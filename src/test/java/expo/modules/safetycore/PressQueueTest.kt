/*
 * Exercises PressQueue over a real SqlitePressStore with fakes for everything else. The sender
 * records each incident id it is handed and returns the next outcome the test queued; an OK result
 * carries fixed server figures. The scheduler records each enqueued id, and the clock has a fixed
 * monotonic time and a wall time a test can move. Tests queue outcomes before the call that uses
 * them; removeFirst throws if the queue sends something the test did not plan for.
 */
package expo.modules.safetycore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PressQueueTest {
    private val store = SqlitePressStore(RuntimeEnvironment.getApplication())
    private val outcomes = ArrayDeque<SendOutcome>()
    private val sent = ArrayList<String>()
    private val enqueued = ArrayList<String>()
    private var wallMs = 1_000L
    private val queue = PressQueue(
        store,
        object : PressScheduler { override fun enqueueKeep(incidentId: String) { enqueued.add(incidentId) } },
        object : PressSender {
            override fun send(row: PressRow): SendResult {
                sent.add(row.incidentId)
                val outcome = outcomes.removeFirst()
                return if (outcome == SendOutcome.OK) SendResult(outcome, 900L, 5L, 3, 2) else SendResult(outcome, error = "e")
            }
        },
        object : PressClock {
            override fun monoMs() = 7L
            override fun wallMs() = wallMs
        },
    )

    private fun id(n: Long) = Ulid.generate(n)

    @Test
    fun eachOutcomePicksTheNextStateAndAttemptsAreCounted() {
        val id = id(1)
        queue.press(id, "p")
        outcomes.addAll(listOf(SendOutcome.RETRY, SendOutcome.RETRY, SendOutcome.OK))
        assertEquals(SendOutcome.RETRY, queue.attempt(id))
        assertEquals(SendOutcome.RETRY, queue.attempt(id))
        assertEquals(PressState.PENDING, store.get(id)!!.state)
        assertEquals(SendOutcome.OK, queue.attempt(id))
        val row = store.get(id)!!
        assertEquals(PressState.SENT, row.state)
        // attempts counts every send, including the two retries before the OK.
        assertEquals(3, row.attempts)
        assertEquals(3, row.recipients)
        assertNull(row.lastError)
        // A terminal row is never sent again.
        assertNull(queue.attempt(id))
        val dead = id(2)
        queue.press(dead, "p")
        outcomes.add(SendOutcome.DEAD)
        queue.attempt(dead)
        assertEquals(PressState.DEAD, store.get(dead)!!.state)
        assertEquals(listOf(id, id, id, dead), sent)
    }

    @Test
    fun aRepeatPressKeepsTheFirstPayloadAndEnqueuesAgain() {
        val id = id(1)
        queue.press(id, "first")
        // The second press returns the row already stored with its first payload, yet the
        // scheduler is called again.
        assertEquals("first", queue.press(id, "second").row.payload)
        assertEquals(listOf(id, id), enqueued)
    }

    @Test
    fun runJobRetiresUnlessTheAttemptCanBeRetried() {
        // For an id with no row, runJob returns true, so the job is retired without a send.
        assertTrue(queue.runJob(id(9)))
        val id = id(1)
        queue.press(id, "p")
        outcomes.addAll(listOf(SendOutcome.RETRY, SendOutcome.DEAD))
        // RETRY keeps the job (false) and DEAD retires it (true); the third call finds a terminal
        // row and retires it without sending, so sent holds two entries.
        assertFalse(queue.runJob(id))
        assertTrue(queue.runJob(id))
        assertTrue(queue.runJob(id))
        assertEquals(2, sent.size)
    }

    @Test
    fun drainPrunesOldTerminalRowsThenAttemptsEachPendingOne() {
        val old = id(1)
        queue.press(old, "p")
        outcomes.add(SendOutcome.DEAD)
        queue.attempt(old)
        val pending = id(2)
        queue.press(pending, "p")
        // Moves wall time past KEEP_MS, so the DEAD row created at wall time 1_000 is old enough
        // to prune; the pending row is just as old but is not pruned.
        wallMs += SqlitePressStore.KEEP_MS + 1
        outcomes.add(SendOutcome.OK)
        // drain returns only the pending ids it attempted, not the pruned one.
        assertEquals(listOf(pending), queue.drain())
        assertNull(store.get(old))
        assertEquals(PressState.SENT, store.get(pending)!!.state)
    }
}
