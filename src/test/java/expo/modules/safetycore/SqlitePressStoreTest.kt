package expo.modules.safetycore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SqlitePressStoreTest {
    private val store = SqlitePressStore(RuntimeEnvironment.getApplication())

    @Test
    fun pressOnAFreshStoreReadsBack() {
        val clock = object : PressClock {
            override fun monoMs() = 5L
            override fun wallMs() = 1_000L
        }
        val queue = PressQueue(
            store,
            object : PressScheduler { override fun enqueueKeep(incidentId: String) {} },
            object : PressSender { override fun send(row: PressRow) = SendResult(SendOutcome.OK) },
            clock,
        )
        val id = Ulid.generate(1_000L)
        val ack = queue.press(id, "{\"trigger\":\"x\"}")
        assertEquals(PressState.PENDING, ack.row.state)
        assertEquals("{\"trigger\":\"x\"}", store.get(id)!!.payload)
        assertNull(store.get(id)!!.resolvedAtMs)
    }
}
