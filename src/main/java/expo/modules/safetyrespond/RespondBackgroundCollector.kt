package expo.modules.safetyrespond

import android.content.Context
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Low-rate background location collector.
 *
 * Records one balanced-power fix every [BUFFER_INTERVAL_MS] into
 * [LocationBuffer].
 *
 * This is distinct from [RespondLocationService] which runs the fast
 * live-tracking loop inside a foreground service with a persistent
 * notification.
 */
class RespondBackgroundCollector(private val context: Context) {

  private val client: FusedLocationProviderClient by lazy {
    LocationServices.getFusedLocationProviderClient(context)
  }
  private val buffer: LocationBuffer by lazy { LocationBuffer(context) }
  private var callback: LocationCallback? = null

  /**
   * Begin the background-collect loop. Returns false on denied permission.
   * Safe to call repeatedly - no-op if already running.
   */
  fun start(): Boolean {
    if (callback != null) return true
    val request = LocationRequest.Builder(
      Priority.PRIORITY_BALANCED_POWER_ACCURACY,
      BUFFER_INTERVAL_MS,
    )
      .setMinUpdateIntervalMillis(BUFFER_FASTEST_MS)
      .build()
    val cb = object : LocationCallback() {
      override fun onLocationResult(result: LocationResult) {
        val fix = result.lastLocation ?: return
        // fix.time is the fix's own timestamp, and it also drives the buffer's retention window.
        buffer.record(fix.time, fix.latitude, fix.longitude, fix.accuracy)
      }
    }
    return try {
      // Fixes arrive on the main looper, so record() runs its SQLite write on the main thread.
      client.requestLocationUpdates(request, cb, Looper.getMainLooper())
      // The callback is stored only after the request succeeds, so a refused permission leaves it
      // null and start() can be tried again.
      callback = cb
      true
    } catch (_: SecurityException) {
      false
    }
  }

  fun stop() {
    callback?.let { client.removeLocationUpdates(it) }
    callback = null
  }

  companion object {
    /** One balanced-power fix every 2 minutes. */
    const val BUFFER_INTERVAL_MS: Long = 2 * 60 * 1000L
    /**
     * Updates may arrive up to twice as often as the interval: 60,000 ms versus 120,000 ms.
     */
    const val BUFFER_FASTEST_MS: Long = 60 * 1000L
  }
}
