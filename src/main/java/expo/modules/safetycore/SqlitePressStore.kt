package expo.modules.safetycore

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The durable press queue — an [SQLiteOpenHelper] over `a4o-press-queue.db` with a
 * single `press_queue` table and `synchronous=FULL`.
 *
 * Raw SQLite keeps the durability setting and the stored column types explicit:
 * the payload TEXT is stored verbatim and never re-marshalled.
 *
 * Every method obtains the shared [db] handle via [SQLiteOpenHelper.getWritableDatabase]
 * and is fully synchronous.
 *
 * @property helper Underlying [SQLiteOpenHelper]; sets `synchronous=FULL` on every
 *   open, creates the table on first install, and migrates in `onUpgrade`
 *   (current version = 3).
 * @constructor Builds the helper against the application context.
 */
class SqlitePressStore(context: Context) : PressStore {

    /**
     * The version number drives onUpgrade, so raising it needs a matching step there. Building the
     * helper does not open the file; the first read of db does.
     */
    private val helper: SQLiteOpenHelper =
        object : SQLiteOpenHelper(
            context.applicationContext,
            DB_NAME,
            null,
            3,
        ) {
            // onConfigure runs on every open, before onCreate or onUpgrade. SQLite does not
            // persist `synchronous`, so it has to be set again on each connection.
            override fun onConfigure(db: SQLiteDatabase) {
                // fsync before a write returns.
                db.execSQL("PRAGMA synchronous=FULL")
            }

            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE $TABLE (
                      incident_id           TEXT PRIMARY KEY NOT NULL,
                      payload               TEXT NOT NULL,
                      created_at_ms         INTEGER NOT NULL,
                      created_mono_ms       INTEGER NOT NULL,
                      state                 TEXT NOT NULL,
                      attempts              INTEGER NOT NULL DEFAULT 0,
                      last_error            TEXT,
                      last_attempt_at_ms    INTEGER,
                      sent_at_ms            INTEGER,
                      server_received_at_ms INTEGER,
                      send_to_receive_ms    INTEGER,
                      -- R-74, version 2. `PanicResponse.recipients` and `rungsScheduled`.
                      -- NULLABLE WITH NO DEFAULT, AND THAT IS THE POINT: NULL is "the
                      -- server has not answered", 0 is "the server said nobody". A
                      -- `DEFAULT 0` here would make every press in flight claim it reached
                      -- no one, which is the false statement R-74 was ruled to end.
                      recipients            INTEGER,
                      rungs_scheduled       INTEGER,
                      resolved_at_ms        INTEGER
                    )
                    """.trimIndent(),
                )
                // This index matches ORDER, so oldest-first reads can walk it instead of sorting.
                // Its leading column also serves the created_at_ms cutoff in pruneTerminal.
                db.execSQL("CREATE INDEX ${TABLE}_order ON $TABLE (created_at_ms, incident_id)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // 1 -> 2: add the server's acknowledged totals.
                if (oldVersion < 2) {
                    // These are independent `if`s, not else-if, so a version 1 database runs every
                    // later step in order.
                    addColumnIfMissing(db, "recipients", "INTEGER")
                    addColumnIfMissing(db, "rungs_scheduled", "INTEGER")
                }
                // 2 -> 3: add `resolved_at_ms`.
                if (oldVersion < 3) {
                    addColumnIfMissing(db, "resolved_at_ms", "INTEGER")
                }
            }

            private fun addColumnIfMissing(
                db: SQLiteDatabase,
                name: String,
                type: String,
            ) {
                // Migrate by existence, not by assumption about whether onCreate
                // ran. A device whose table was created before this column
                // existed must grow that column on next open.
                val present =
                    db
                        .rawQuery("SELECT name FROM pragma_table_info(?) WHERE name = ?", arrayOf(TABLE, name))
                        .use { it.count > 0 }
                // ADD COLUMN leaves existing rows NULL, which for recipients and rungs_scheduled
                // means "the server has not answered", not zero.
                if (!present) db.execSQL("ALTER TABLE $TABLE ADD COLUMN $name $type")
            }
        }

    /**
     * Every access goes through the helper. The first one may create or upgrade the file and can
     * throw; later ones get the already-open handle.
     */
    private val db: SQLiteDatabase get() = helper.writableDatabase

    /**
     * Reads the current `PRAGMA synchronous` value (0=OFF, 1=NORMAL, 2=FULL,
     * 3=EXTRA), or -1 if no row came back.
     */
    fun synchronousPragma(): Int {
        // `use` closes the cursor even on this early return from inside the lambda.
        db.rawQuery("PRAGMA synchronous", null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else -1
        }
    }

    /** `PRAGMA journal_mode`, or `?` if no row came back. */
    fun journalMode(): String =
        db.rawQuery("PRAGMA journal_mode", null).use { c ->
            if (c.moveToFirst()) c.getString(0) else "?"
        }

    /** Absolute path of the backing DB. */
    fun path(): String = db.path

    /**
     * Insert [row] iff no row with the same [PressRow.incidentId] exists
     * (conflicts are ignored). Returns `true` if inserted, `false` on a conflict.
     *
     * With `synchronous=FULL` the write is fsync'd before this call completes.
     */
    override fun insertIfAbsent(row: PressRow): Boolean {
        val values =
            ContentValues().apply {
                put("incident_id", row.incidentId)
                put("payload", row.payload)
                put("created_at_ms", row.createdAtMs)
                put("created_mono_ms", row.createdMonoMs)
                // State is stored by enum name and read back with valueOf. Renaming a PressState
                // constant makes stored rows of that state unreadable.
                put("state", row.state.name)
                put("attempts", row.attempts)
            }
        // Omitted columns start NULL, so a fresh row has no server totals and no error.
        val rowId = db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE)
        // -1 is also what insertWithOnConflict returns on a failed insert, so false does not prove
        // a duplicate.
        return rowId != -1L
    }

    /** Fetch a row by [incidentId] (null if absent). Cheap point lookup on the PK. */
    override fun get(incidentId: String): PressRow? =
        db
            .query(TABLE, null, "incident_id = ?", arrayOf(incidentId), null, null, null)
            .use { c -> if (c.moveToFirst()) read(c) else null }

    /** Stamp `resolved_at_ms` once; returns `true` only if this call set it. */
    override fun markResolved(incidentId: String, atMs: Long): Boolean {
        val values = ContentValues().apply { put("resolved_at_ms", atMs) }
        // The `IS NULL` keeps the first resolution timestamp from being overwritten.
        return db.update(
            TABLE, values,
            "incident_id = ? AND resolved_at_ms IS NULL", arrayOf(incidentId),
        ) > 0
    }

    /**
     * Every row in any state, in the same oldest-first order as pending().
     */
    override fun all(): List<PressRow> = query(null)

    /** All PENDING rows, oldest first. */
    override fun pending(): List<PressRow> = query("PENDING")

    /**
     * A null state means no filter.
     */
    private fun query(state: String?): List<PressRow> {
        val selection: String?
        val args: Array<String>?
        if (state == null) {
            selection = null
            args = null
        } else {
            selection = "state = ?"
            args = arrayOf(state)
        }
        db
            .query(
                TABLE,
                null,
                selection,
                args,
                null,
                null,
                ORDER,
            ).use { c ->
                val out = ArrayList<PressRow>(c.count)
                // The cursor starts before the first row, so moveToNext also reads that first row.
                while (c.moveToNext()) out.add(read(c))
                return out
            }
    }

    /**
     * Update a row's lifecycle state after a send attempt. Sets the state and
     * [attempts], stamps `last_error` / `last_attempt_at_ms`; on SENT also stamps
     * `sent_at_ms`. The server fields are written only when non-null. Keyed by
     * [incidentId].
     */
    override fun recordAttempt(
        incidentId: String,
        state: PressState,
        attempts: Int,
        atMs: Long,
        error: String?,
        serverReceivedAtMs: Long?,
        sendToReceiveMs: Long?,
        recipients: Int?,
        rungsScheduled: Int?,
    ) {
        val values =
            ContentValues().apply {
                put("state", state.name)
                put("attempts", attempts)
                put("last_attempt_at_ms", atMs)
                // last_error is cleared explicitly, so a successful attempt erases an earlier
                // failure message.
                if (error == null) putNull("last_error") else put("last_error", error)
                // Only SENT writes sent_at_ms. Other states leave any earlier value untouched.
                if (state == PressState.SENT) put("sent_at_ms", atMs)
                // Like the totals below, these are skipped when null so an earlier server answer
                // survives a later attempt.
                if (serverReceivedAtMs != null) put("server_received_at_ms", serverReceivedAtMs)
                if (sendToReceiveMs != null) put("send_to_receive_ms", sendToReceiveMs)
                // Write iff known, never zero out: a later write that omits the
                // number must not overwrite what the server said.
                if (recipients != null) put("recipients", recipients)
                if (rungsScheduled != null) put("rungs_scheduled", rungsScheduled)
            }
        // An unknown incidentId matches no row, so nothing is written and no error is raised.
        db.update(TABLE, values, "incident_id = ?", arrayOf(incidentId))
    }

    /**
     * Prune non-PENDING rows older than [KEEP_MS] (30 d). PENDING rows are
     * retained indefinitely.
     */
    override fun pruneTerminal(nowMs: Long): Int =
        pruneTerminal(nowMs = nowMs, keepMs = KEEP_MS)

    /** Prune non-PENDING rows older than an override [keepMs]. */
    fun pruneTerminal(
        nowMs: Long,
        keepMs: Long,
    ): Int {
        // Age is judged from created_at_ms, not the send time. With nowMs = 3_000_000_000 and the
        // 2_592_000_000 ms default, the cutoff is 408_000_000. The text-bound cutoff is compared
        // numerically because of the column's INTEGER affinity.
        val cutoff = nowMs - keepMs
        return db.delete(
            TABLE,
            "created_at_ms < ? AND state != ?",
            arrayOf(cutoff.toString(), "PENDING"),
        )
    }

    // ------------------------------------------------------------------
    // Private mapping
    // ------------------------------------------------------------------

    private fun read(c: Cursor): PressRow =
        PressRow(
            incidentId = c.getString(c.getColumnIndexOrThrow("incident_id")),
            payload = c.getString(c.getColumnIndexOrThrow("payload")),
            createdAtMs = c.getLong(c.getColumnIndexOrThrow("created_at_ms")),
            createdMonoMs = c.getLong(c.getColumnIndexOrThrow("created_mono_ms")),
            state = PressState.valueOf(c.getString(c.getColumnIndexOrThrow("state"))),
            attempts = c.getInt(c.getColumnIndexOrThrow("attempts")),
            lastError = readString(c, "last_error"),
            lastAttemptAtMs = readLong(c, "last_attempt_at_ms"),
            sentAtMs = readLong(c, "sent_at_ms"),
            serverReceivedAtMs = readLong(c, "server_received_at_ms"),
            sendToReceiveMs = readLong(c, "send_to_receive_ms"),
            recipients = readInt(c, "recipients"),
            rungsScheduled = readInt(c, "rungs_scheduled"),
            resolvedAtMs = readLong(c, "resolved_at_ms"),
        )

    /**
     * Cursor.getInt returns 0 for NULL, so the isNull check keeps "unknown" apart from "the server
     * said zero".
     */
    private fun readInt(c: Cursor, name: String): Int? {
        val i = c.getColumnIndexOrThrow(name)
        return if (c.isNull(i)) null else c.getInt(i)
    }

    private fun readString(c: Cursor, name: String): String? {
        val i = c.getColumnIndexOrThrow(name)
        return if (c.isNull(i)) null else c.getString(i)
    }

    /**
     * Same NULL guard: getLong would turn a missing timestamp into 0.
     */
    private fun readLong(c: Cursor, name: String): Long? {
        val i = c.getColumnIndexOrThrow(name)
        return if (c.isNull(i)) null else c.getLong(i)
    }

    companion object {
        /**
         * Changing this name opens a new, empty file and leaves queued rows behind in the old one.
         */
        const val DB_NAME = "a4o-press-queue.db"
        private const val TABLE = "press_queue"

        /** Retention for non-PENDING rows. */
        const val KEEP_MS: Long = 30L * 24 * 60 * 60 * 1000

        /** Oldest-first order. */
        private const val ORDER = "created_at_ms ASC, incident_id ASC"
    }
}
