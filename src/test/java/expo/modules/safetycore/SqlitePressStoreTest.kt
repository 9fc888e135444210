/*
 * Checks SqlitePressStore on the Robolectric app's database. The tests cover a press made through
 * PressQueue on a fresh store, and how recordAttempt merges server figures from one attempt to the
 * next. They also cover pruning terminal rows by age, and opening tables written at older schema
 * versions. store is lazy, so a test that never touches it, such as the upgrade test, writes its
 * own database file before any store opens one.
 */
package expo.modules.safetycore

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SqlitePressStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store by lazy { SqlitePressStore(app) }

    /**
     * Builds a PENDING row with zero attempts, a monotonic time of 5 and every optional field
     * null.
     */
    private fun row(id: String, createdAtMs: Long = 1_000L) =
        PressRow(id, "{}", createdAtMs, 5L, PressState.PENDING, 0, null, null, null, null, null, null, null)

    @Test
    fun pressOnAFreshStoreReadsBack() {
        val queue = PressQueue(
            store,
            object : PressScheduler { override fun enqueueKeep(incidentId: String) {} },
            object : PressSender { override fun send(row: PressRow) = SendResult(SendOutcome.OK) },
            object : PressClock {
                override fun monoMs() = 5L
                override fun wallMs() = 1_000L
            },
        )
        val id = Ulid.generate(1_000L)
        queue.press(id, "{\"trigger\":\"x\"}")
        assertEquals("{\"trigger\":\"x\"}", store.get(id)!!.payload)
        // On a fresh row, markResolved through the queue returns true.
        assertTrue(queue.markResolved(id))
    }

    @Test
    fun aLaterAttemptWithoutServerFiguresKeepsTheEarlierOnes() {
        store.insertIfAbsent(row("a"))
        store.recordAttempt("a", PressState.SENT, 1, 2_000L, null, 1_900L, 4L, 3, 2)
        // This attempt passes null for all four server figures; the read below shows the earlier
        // ones kept, while sentAtMs and lastError take the new values.
        store.recordAttempt("a", PressState.SENT, 2, 3_000L, "later", null, null, null, null)
        val read = store.get("a")!!
        assertEquals(listOf<Any?>(1_900L, 4L, 3, 2, 3_000L, "later"),
            listOf(read.serverReceivedAtMs, read.sendToReceiveMs, read.recipients, read.rungsScheduled, read.sentAtMs, read.lastError))
    }

    @Test
    fun pruneTerminalKeepsPendingRowsAndRecentOnes() {
        store.insertIfAbsent(row("pending"))
        store.insertIfAbsent(row("old"))
        store.insertIfAbsent(row("recent", createdAtMs = 50_000L))
        store.recordAttempt("old", PressState.DEAD, 1, 2_000L, "x", null, null, null, null)
        store.recordAttempt("recent", PressState.SENT, 1, 2_000L, null, null, null, null, null)
        // The cutoff is 60_000 - 20_000 = 40_000. "old" was created at 1_000 and is DEAD, so it is
        // removed. "recent" is SENT but was created at 50_000, so it stays. "pending" is as old as
        // "old" but not terminal, so it stays too: one row pruned.
        assertEquals(1, store.pruneTerminal(nowMs = 60_000L, keepMs = 20_000L))
        assertEquals(listOf("pending", "recent"), store.all().map { it.incidentId })
    }

    @Test
    fun openingAVersion1Or2DatabaseAddsTheMissingColumns() {
        for (version in 1..2) {
            app.deleteDatabase(SqlitePressStore.DB_NAME)
            // The version 1 table lacks both count columns, the version 2 table has them, and
            // neither has the column that markResolved fills below.
            val counts = if (version == 2) ", recipients INTEGER, rungs_scheduled INTEGER" else ""
            SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(SqlitePressStore.DB_NAME), null).use { db ->
                db.execSQL(
                    "CREATE TABLE press_queue (incident_id TEXT PRIMARY KEY NOT NULL, payload TEXT NOT NULL, " +
                        "created_at_ms INTEGER NOT NULL, created_mono_ms INTEGER NOT NULL, state TEXT NOT NULL, " +
                        "attempts INTEGER NOT NULL DEFAULT 0, last_error TEXT, last_attempt_at_ms INTEGER, " +
                        "sent_at_ms INTEGER, server_received_at_ms INTEGER, send_to_receive_ms INTEGER$counts)",
                )
                db.execSQL("INSERT INTO press_queue (incident_id, payload, created_at_ms, created_mono_ms, state) VALUES ('a', '{}', 1, 1, 'PENDING')")
                // Setting the version writes SQLite's user_version, so the store's open sees an
                // older version and upgrades the table.
                db.version = version
            }
            val upgraded = SqlitePressStore(app)
            // The row written before the upgrade reads back with null counts and can still be
            // resolved.
            assertNull(upgraded.get("a")!!.recipients)
            assertTrue(upgraded.markResolved("a", 5L))
            assertEquals(5L, upgraded.get("a")!!.resolvedAtMs)
        }
    }
}
