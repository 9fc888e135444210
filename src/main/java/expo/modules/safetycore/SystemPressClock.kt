package expo.modules.safetycore

import android.os.SystemClock

/**
 * Production [PressClock] backed by the system clock.
 *
 * - [wallMs] uses [System.currentTimeMillis] — epoch milliseconds.
 * - [monoMs] uses [SystemClock.elapsedRealtime] — real time since boot
 *   *including* deep sleep, unlike `uptimeMillis`, so timers measured with it
 *   keep counting while the device sleeps.
 */
public object SystemPressClock : PressClock {
    /**
     * Wall time can jump when the user changes the clock. Use monoMs for elapsed intervals.
     */
    override fun wallMs(): Long = System.currentTimeMillis()

    // Always `elapsedRealtime`: `uptimeMillis` would stop counting during deep sleep.
    override fun monoMs(): Long = SystemClock.elapsedRealtime()
}
