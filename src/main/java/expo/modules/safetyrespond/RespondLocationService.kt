/*
 * Keeps live location tracking running inside a foreground service. The companion's start launches
 * the service, and onStartCommand first posts the ongoing notification and then registers a
 * high-accuracy location callback. Each fix from that callback is passed straight to
 * RespondFixSink, and a permission failure is sent through its error path instead. The single
 * callback field is the shared state: it stops a second registration on repeated start commands,
 * and onDestroy uses it to unregister.
 */
package expo.modules.safetyrespond

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Foreground service that runs the live-tracking fast path. While the
 * service is alive it requests a 4s / 2s FusedLocation stream and
 * publishes each latest fix into [RespondFixSink]. Nothing is persisted
 * here.
 *
 * Stopping the service tears down the location callback and the
 * foreground notification.
 */
class RespondLocationService : Service() {

  companion object {
    private const val CHANNEL_ID = "a4o_respond_location"
    private const val NOTIFICATION_ID = 4021
    private const val LIVE_INTERVAL_MS: Long = 4000L
    private const val LIVE_FASTEST_MS: Long = 2000L

    fun start(context: Context) {
      val intent = Intent(context, RespondLocationService::class.java)
      // From API 26, a service launched with startForegroundService must call startForeground soon
      // after, which onStartCommand does as its first step.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, RespondLocationService::class.java))
    }
  }

  private val client: FusedLocationProviderClient by lazy {
    LocationServices.getFusedLocationProviderClient(this)
  }
  private var callback: LocationCallback? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This runs on every start command, including repeats, so the notification is posted again
    // even when tracking is already active.
    startForeground(NOTIFICATION_ID, buildNotification())
    start()
    // START_STICKY asks the system to recreate the service after it is killed, and onStartCommand
    // then runs again with a null intent.
    return START_STICKY
  }

  private fun start() {
    // Repeated start commands return here, so only one location stream is registered per service
    // instance.
    if (callback != null) return
    val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LIVE_INTERVAL_MS)
      .setMinUpdateIntervalMillis(LIVE_FASTEST_MS)
      .build()
    val cb = object : LocationCallback() {
      override fun onLocationResult(result: LocationResult) {
        val fix = result.lastLocation ?: return
        RespondFixSink.publish(
          fix.time,
          fix.latitude,
          fix.longitude,
          fix.accuracy,
        )
      }
    }
    // The field is set before the request, so the onDestroy that follows stopSelf passes this
    // callback to removeLocationUpdates.
    callback = cb
    try {
      client.requestLocationUpdates(request, cb, Looper.getMainLooper())
    } catch (e: SecurityException) {
      // Surface the permission error through the sink and stop the service.
      RespondFixSink.publishError("location permission refused: ${e.message}")
      stopSelf()
    }
  }

  /**
   * This runs after stop() or stopSelf and unregisters the stream, so no more fixes reach
   * RespondFixSink.
   */
  override fun onDestroy() {
    callback?.let { client.removeLocationUpdates(it) }
    callback = null
    super.onDestroy()
  }

  private fun buildNotification(): Notification {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Notification channels exist only from API 26, and the builder below must use the same
    // CHANNEL_ID on those versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        "Responding",
        NotificationManager.IMPORTANCE_LOW,
      )
      channel.description = "Your location is being shared while you respond."
      manager.createNotificationChannel(channel)
    }
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      Notification.Builder(this)
    }
      .setContentTitle("You are responding")
      .setContentText("Your location is being shared until the incident ends.")
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setOngoing(true)
      .build()
  }
}
