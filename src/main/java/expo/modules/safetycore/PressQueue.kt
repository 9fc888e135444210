package expo.modules.safetycore

import java.util.concurrent.ConcurrentHashMap

/**
 * The durable press queue: durable intent → unique job per incident → send
 * through [PressSender]. Records the ack and the network sample on every
 * attempt. A transient failure leaves the incident PENDING with its error,
 * retried by the next enqueue/drain.
 */
class PressQueue(
    private val store: PressStore,
    private val scheduler: PressScheduler,
    private val sender: PressSender,
    private val clock: PressClock,
) {
    // incidentId → monitor; serializes attempts per incident.
    private val locks = ConcurrentHashMap<String, Any>()

    /**
     * Press an incident's payload durable. Returns once the intent is stored
     * and its job is enqueued — NEVER waits for the network.
     * Pressing an existing `incidentId` keeps the stored row (still enqueued).
     */
    fun press(incidentId: String, payload: String): PressAck {
        // A bad id throws before anything is written or enqueued, so no row or job exists for it.
        if (!Ulid.isCanonical(incidentId)) throw BadIncidentId(incidentId)
        val t0 = clock.monoMs()
        val createdAtMs = clock.wallMs()
        // On a duplicate id this writes nothing, but writeMs is still measured and the original
        // row comes back.
        store.insertIfAbsent(
            PressRow(
                incidentId = incidentId,
                payload = payload,
                createdAtMs = createdAtMs,
                createdMonoMs = clock.monoMs(),
                state = PressState.PENDING,
                attempts = 0,
                lastError = null,
                lastAttemptAtMs = null,
                sentAtMs = null,
                serverReceivedAtMs = null,
                sendToReceiveMs = null,
                recipients = null,
                rungsScheduled = null,
            ),
        )
        val t1 = clock.monoMs()
        // The job is enqueued only after the row exists, because runJob retires any job whose row
        // it cannot find.
        scheduler.enqueueKeep(incidentId)
        val t2 = clock.monoMs()
        // Example: t0=100, t1=103, t2=105 gives writeMs=3 and enqueueMs=2. The row is read back,
        // so a repeat press returns the first payload.
        return PressAck(store.get(incidentId)!!, writeMs = t1 - t0, enqueueMs = t2 - t1)
    }

    /**
     * Try to send one incident's payload. No-op unless the row is PENDING.
     * Serialized per incident; records the attempt + sample and returns the
     * outcome. The sample comes from [sender].
     */
    fun attempt(incidentId: String): SendOutcome? {
        // Every caller for the same id gets the same monitor, so a worker and a drain cannot send
        // one incident twice at once.
        val lock = locks.computeIfAbsent(incidentId) { Any() }
        synchronized(lock) {
            val row = store.get(incidentId) ?: return null
            // This is re-checked under the lock because a concurrent attempt may already have
            // moved the row to SENT or DEAD.
            if (row.state != PressState.PENDING) return null
            val result = sender.send(row)
            // This is read after send returns, so the attempt time marks when the attempt
            // finished.
            val at = clock.wallMs()
            val next = when (result.outcome) {
                SendOutcome.OK -> PressState.SENT
                SendOutcome.RETRY -> PressState.PENDING
                SendOutcome.DEAD -> PressState.DEAD
            }
            // attempts comes from the row read under the lock, so serialized attempts never lose
            // an increment.
            store.recordAttempt(
                incidentId = incidentId,
                state = next,
                attempts = row.attempts + 1,
                atMs = at,
                error = result.error,
                serverReceivedAtMs = result.serverReceivedAtMs,
                sendToReceiveMs = result.sendToReceiveMs,
                recipients = result.recipients,
                rungsScheduled = result.rungsScheduled,
            )
            return result.outcome
        }
    }

    /** Mark the incident resolved at the current wall time. */
    fun markResolved(incidentId: String): Boolean {
        return store.markResolved(incidentId, clock.wallMs())
    }

    /**
     * Reconciliation: prune terminal rows, enqueue every pending incident, then
     * attempt each one directly. Returns the pending ids.
     */
    fun drain(): List<String> {
        // Pruning first keeps terminal rows out of the pending scan.
        store.pruneTerminal(clock.wallMs())
        val pending = store.pending().map { it.incidentId }
        for (id in pending) scheduler.enqueueKeep(id)
        // If this process dies, the enqueued jobs preserve the intent.
        for (id in pending) attempt(id)
        return pending
    }

    /**
     * One queued job: attempt the incident and report whether the job should
     * be retired. Returns true for a terminal state (SENT/DEAD) or an
     * already-handled incident; false (→ retry) only for a retryable failure.
     */
    fun runJob(incidentId: String): Boolean {
        val row = store.get(incidentId) ?: return true
        if (row.state != PressState.PENDING) return true
        // A null result (the row changed meanwhile), OK or DEAD all retire the job. Only RETRY
        // keeps it.
        return attempt(incidentId) != SendOutcome.RETRY
    }

    fun rows(): List<PressRow> = store.all()
}
