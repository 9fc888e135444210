package expo.modules.safetycore

/**
 * Enqueue one unique job per incident id (keep policy: an existing job for the
 * incident is reused, never duplicated). Tests supply an in-memory fake.
 */
interface PressScheduler {
    /**
     * This is called again on every press and drain, so repeat calls for one id must be harmless.
     */
    fun enqueueKeep(incidentId: String)
}
