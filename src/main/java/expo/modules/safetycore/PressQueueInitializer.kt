package expo.modules.safetycore

import android.content.Context
import android.util.Log
import androidx.startup.Initializer
import androidx.work.WorkManagerInitializer

/**
 * The durable press queue's launch reconciler. On app start it drains every
 * still-PENDING incident on a background thread.
 */
internal class PressQueueInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        val app = context.applicationContext
        // Run the drain off the main thread so it does not block process start.
        // WorkManager is initialized first (WorkManagerInitializer is a declared
        // dependency of this component).
        try {
            // Creating or starting the thread can itself throw. The outer catch logs it so app
            // start never fails here.
            Thread({
                try {
                    // drain() sends each pending incident inline, so this thread blocks until
                    // every attempt returns.
                    val pending = SafetyCore.queue(app!!).drain()
                    Log.i(TAG, "launch drain pending=${pending.size}")
                } catch (e: Exception) {
                    // Only the exception class is logged, never its message.
                    Log.w(TAG, "launch drain failed=${e.javaClass.simpleName}")
                }
            }, "a4o-press-drain").start()
        } catch (e: Exception) {
            Log.w(TAG, "launch drain not started=${e.javaClass.simpleName}")
        }
    }

    private companion object {
        const val TAG = "A4oPress"
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(WorkManagerInitializer::class.java)
}
