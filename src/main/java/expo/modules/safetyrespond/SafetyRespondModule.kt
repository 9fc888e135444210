package expo.modules.safetyrespond

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Native side of the respond flow: forwards location fixes as events, drives the background
 * buffer and live-location service, and offers directions, torch, brightness and cursor helpers.
 */
class SafetyRespondModule : Module() {
    // Resolved on use: `appContext.reactContext` may be null, so it is not read at construction.
    private val context: Context
        get() = requireNotNull(appContext.reactContext) { "no react context" }

    private val activity: Activity? get() = appContext.currentActivity

    /** Remembered per setMinBrightness so restoreBrightness can put it back. */
    private var priorBrightness: Float? = null

    override fun definition() = ModuleDefinition {
        Name("SafetyRespond")

        // Forward fixes from RespondFixSink to the module's event stream (`onFix` / `onFixError`).
        // Payload carries epoch-ms, lat, lon, and an accuracy estimate (null = unknown).
        // The sink callbacks are cleared again when the module is destroyed.
        Events(ON_FIX, ON_FIX_ERROR)
        OnCreate {
            // Assigning replaces any earlier callback, so only the latest module instance receives
            // fixes.
            RespondFixSink.onFix = { at, lat, lon, accuracy ->
                sendEvent(ON_FIX, mapOf(
                    "at" to at,
                    "lat" to lat,
                    "lon" to lon,
                    "accuracyM" to accuracy,
                ))
            }
            RespondFixSink.onError = { message -> sendEvent(ON_FIX_ERROR, mapOf("message" to message)) }
        }
        OnDestroy {
            // Prevents fixes that arrive after teardown from being sent through a destroyed
            // module.
            RespondFixSink.onFix = null
            RespondFixSink.onError = null
        }

        // Background buffering: start/stop the collector and read the buffer
        // (count / read-as-JSON / clear).
        Function("startBuffer") { collector.start() }
        Function("stopBuffer") { collector.stop() }
        Function("bufferCount") { buffer.count() }
        Function("bufferJson") { buffer.readJson() }
        Function("clearBuffer") { buffer.clear() }

        // Start/stop the live-location service.
        Function("startLiveLocation") { RespondLocationService.start(context) }
        Function("stopLiveLocation") { RespondLocationService.stop(context) }
        Function("openCameraWithTorch") { CameraTorch.attempt(context) }

        Function("openDirections") { latitude: Double, longitude: Double, label: String ->
            val encoded = "geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(label)})"
            // NEW_TASK is needed because the context may not be an Activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(encoded)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // With no app able to handle geo: URIs this returns false instead of failing.
            if (intent.resolveActivity(context.packageManager) != null) {
                try { context.startActivity(intent); true } catch (_: Exception) { false }
            } else false
        }

        // Drops the app window's brightness to a low floor (app-local, not system).
        // Window operations must run on the main thread — hence `runOnUiThread`.
        Function("setMinBrightness") {
            val current = activity ?: return@Function false
            current.runOnUiThread {
                val win = current.window
                // Only the first call records the prior level, so repeated calls never save the
                // 0.01f floor as the value to restore.
                if (priorBrightness == null) priorBrightness = win.attributes.screenBrightness
                win.attributes = win.attributes.apply { screenBrightness = 0.01f }
            }
            // True means the change was queued on the UI thread, not that it has already been
            // applied.
            true
        }
        Function("restoreBrightness") {
            val current = activity ?: return@Function false
            // Copied into a local because the posted block may run after priorBrightness is
            // cleared below.
            val prior = priorBrightness
            current.runOnUiThread {
                val win = current.window
                // Without an earlier setMinBrightness this falls back to BRIGHTNESS_OVERRIDE_NONE, so
                // the window follows the system brightness again.
                win.attributes = win.attributes.apply { screenBrightness = prior ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
            }
            priorBrightness = null
            true
        }

        // Per-incident cursor kept in the native CursorStore.
        Function("setCursor") { incident: String, cursor: Int ->
            cursors.put(incident, cursor)
        }
        // An absent cursor comes back as null.
        Function("getCursor") { incident: String -> cursors.get(incident) }
    }

    companion object {
        private const val ON_FIX = "onFix"
        private const val ON_FIX_ERROR = "onFixError"
    }

    // Lazy: construction needs a Context, which is not available at init time.
    private val buffer: LocationBuffer by lazy { LocationBuffer(context) }
    private val collector: RespondBackgroundCollector by lazy { RespondBackgroundCollector(context) }
    private val cursors: CursorStore by lazy { CursorStore(context) }
}
