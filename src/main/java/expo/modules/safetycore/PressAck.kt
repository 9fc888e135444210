package expo.modules.safetycore

/**
 * The result of `press`. `writeMs`/`enqueueMs` are sampled from the press
 * path. Call duration is not returned: callers must never present it as
 * user-perceived trigger latency.
 */
data class PressAck(
    val row: PressRow,
    /** the durable store write */
    val writeMs: Long,
    /** the queue enqueue (keep-policy) */
    val enqueueMs: Long,
)
