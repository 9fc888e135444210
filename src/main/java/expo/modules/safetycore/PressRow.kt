package expo.modules.safetycore

/**
 * One incident's local outbox record. The payload is an adapter-chosen STRING
 * — the core is opaque to its shape. The ack fields are filled from the
 * network sample of the most recent send attempt; only the synchronous ack
 * may be described as trigger latency.
 */
data class PressRow(
    val incidentId: String,
    /** Adapter-serialized payload, opaque pass-through. */
    val payload: String,
    val createdAtMs: Long,
    /** Monotonic clock at creation — durability measurement basis only. */
    val createdMonoMs: Long,
    val state: PressState,
    val attempts: Int,
    val lastError: String?,
    val lastAttemptAtMs: Long?,
    /** Wall clock of the successful server trigger. */
    val sentAtMs: Long?,
    /** Server time the trigger landed, from the successful attempt. */
    val serverReceivedAtMs: Long?,
    /**
     * Measured `received_at - sent_at` (ms) of the successful attempt, crossing
     * the device↔server clock boundary. A clock-skewed client may yield a
     * negative value here; it is stored as-is.
     */
    val sendToReceiveMs: Long?,
    /** Contacts notified (server response). */
    val recipients: Int?,
    /** Ladder rungs scheduled (server response). */
    val rungsScheduled: Int?,
    /** Wall time the incident was marked resolved; null while unresolved. */
    val resolvedAtMs: Long? = null,
)
