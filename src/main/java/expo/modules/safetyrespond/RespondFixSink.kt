package expo.modules.safetyrespond

/**
 * Process-wide bridge between the foreground-service location stream and
 * its listeners. The service publishes fixes and errors here; whoever has
 * set the callbacks receives them.
 */
object RespondFixSink {
  /**
   * Volatile so that a callback set on one thread is seen by the publishing thread.
   */
  @Volatile var onFix: ((Long, Double, Double, Float?) -> Unit)? = null
  @Volatile var onError: ((String) -> Unit)? = null

  fun publish(atMs: Long, lat: Double, lon: Double, accuracyM: Float?) {
    // With no listener set, the fix is dropped.
    onFix?.invoke(atMs, lat, lon, accuracyM)
  }

  fun publishError(message: String) {
    onError?.invoke(message)
  }
}
