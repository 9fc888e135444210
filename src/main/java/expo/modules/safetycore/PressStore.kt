package expo.modules.safetycore

/**
 * Durable per-incident intents. The store is injectable so the queue's logic
 * is unit-testable without an Android framework.
 */
interface PressStore {
    /**
     * Insert [row] keyed by its `incidentId`. If a row with the SAME id already
     * exists this is a no-op (returns false) — pressing an incident is
     * idempotent; the original payload + createdAt are preserved. Returns true
     * when a new row was written.
     */
    fun insertIfAbsent(row: PressRow): Boolean

    /**
     * An unknown id returns null, which the queue treats as nothing left to do.
     */
    fun get(incidentId: String): PressRow?

    fun all(): List<PressRow>

    /**
     * Every row returned here is re-enqueued and attempted on each drain.
     */
    fun pending(): List<PressRow>

    /** Remove terminal outbox rows that are no longer needed as of [nowMs]. */
    fun pruneTerminal(nowMs: Long): Int

    /**
     * Record the result of one send attempt: set [state], store the
     * caller-computed [attempts] count, and store the network sample. This is
     * the single write for an attempt's outcome.
     */
    fun recordAttempt(
        incidentId: String,
        state: PressState,
        attempts: Int,
        atMs: Long,
        error: String?,
        serverReceivedAtMs: Long?,
        sendToReceiveMs: Long?,
        recipients: Int?,
        rungsScheduled: Int?,
    )

    /** Mark the incident resolved at [atMs]; returns whether it was marked. */
    fun markResolved(incidentId: String, atMs: Long): Boolean
}
