package expo.modules.safetycore

/**
 * The network seam the press queue drains through; tests supply an injectable
 * fake.
 */
interface PressSender {
    /**
     * This runs while the incident's lock is held. Its outcome alone picks the row's next state.
     */
    fun send(row: PressRow): SendResult
}
