package expo.modules.safetycore

/** Durable per-incident state. PENDING → (SENT | DEAD). */
enum class PressState {
    /** Intent made durable; not yet successfully sent (failing or never-tried). */
    PENDING,
    /** Server accepted the incident. Terminal. */
    SENT,
    /**
     * Terminal, NON-retryable failure: the job retires and the incident stops
     * consuming retries. The row carries its `lastError`.
     */
    DEAD,
}
