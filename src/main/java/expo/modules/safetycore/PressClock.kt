package expo.modules.safetycore

/**
 * Monotonic + wall clocks, injectable for deterministic tests. monoMs has an
 * unspecified epoch — use it ONLY for deltas within one process instance.
 */
interface PressClock {
    /**
     * Only the difference of two readings means anything; never persist one alone.
     */
    fun monoMs(): Long
    fun wallMs(): Long
}
