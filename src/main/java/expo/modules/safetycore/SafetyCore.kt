package expo.modules.safetycore

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

// Process-wide composition root: one queue, one store, one config per
// process. Created lazily from the first caller's context.
object SafetyCore {

    private const val TAG = "A4oPress"

    private var store: SqlitePressStore? = null
    private var config: SafetyCoreConfig? = null
    private var queue: PressQueue? = null

    @Synchronized
    fun queue(context: Context): PressQueue {
        queue?.let { return it }
        val app = context.applicationContext
        val s = SqlitePressStore(app)
        val c = SafetyCoreConfig(app)
        val q = PressQueue(
            store = s,
            scheduler = WorkManagerPressScheduler(app),
            sender = HttpPressSender(app, c),
            clock = SystemPressClock,
        )
        store = s
        config = c
        queue = q
        return q
    }

    @Synchronized
    internal fun store(context: Context): SqlitePressStore {
        queue(context)
        return store!!
    }

    @Synchronized
    internal fun config(context: Context): SafetyCoreConfig {
        queue(context)
        return config!!
    }

    // DEV aid: if non-null, the process is killed on the main looper this
    // many ms after armCrashIfRequested() runs.
    @Volatile
    internal var crashAfterPressMs: Long? = null

    // State snapshot: per-state counts and rows from the queue, plus config,
    // database and device-key metadata.
    fun state(context: Context): Map<String, Any?> {
        val q = queue(context)
        val rows = q.rows()
        val s = store(context)
        return mapOf<String, Any?>(
            "pending" to rows.count { it.state == PressState.PENDING },
            "sent" to rows.count { it.state == PressState.SENT },
            "dead" to rows.count { it.state == PressState.DEAD },
            "rows" to rows.map { row ->
                mapOf(
                    "incidentId" to row.incidentId,
                    "state" to row.state.name.lowercase(),
                    "attempts" to row.attempts,
                    "createdAtMs" to row.createdAtMs,
                    "createdMonoMs" to row.createdMonoMs,
                    "lastError" to row.lastError,
                    "lastAttemptAtMs" to row.lastAttemptAtMs,
                    "sentAtMs" to row.sentAtMs,
                    "serverReceivedAtMs" to row.serverReceivedAtMs,
                    "sendToReceiveMs" to row.sendToReceiveMs,
                    "recipients" to row.recipients,
                    "rungsScheduled" to row.rungsScheduled,
                    "resolvedAtMs" to row.resolvedAtMs,
                )
            },
            "config" to config(context).describe(),
            "db" to mapOf(
                "path" to s.path(),
                "synchronous" to s.synchronousPragma(),
                "journal" to s.journalMode(),
            ),
            "deviceKey" to mapOf("exists" to DeviceKeys.exists()),
            "crashAfterPressMs" to crashAfterPressMs,
        )
    }

    // Schedules the DEV process kill when crashAfterPressMs is set.
    internal fun armCrashIfRequested() {
        val ms = crashAfterPressMs ?: return
        Log.w(TAG, "DEV crash armed at ${ms}ms after press")
        Handler(Looper.getMainLooper()).postDelayed({
            Log.w(TAG, "DEV crash firing")
            android.os.Process.killProcess(android.os.Process.myPid())
        }, ms)
    }

    // ACTION_DIAL, never ACTION_CALL: dialing needs no runtime permission.
    // Returns the monotonic clock time at which the intent fired.
    fun dial911(context: Context): Long {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:911"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val atMonoMs = SystemClock.elapsedRealtime()
        context.applicationContext.startActivity(intent)
        Log.i(TAG, "dial911 fired mono=$atMonoMs")
        return atMonoMs
    }
}
