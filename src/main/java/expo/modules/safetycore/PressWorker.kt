package expo.modules.safetycore

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Attempts the durable incident now; a retryable (RETRY) outcome returns
 * `retry`. Terminal states (SENT/DEAD) return `success` so a dead incident
 * stops consuming retries — but it stays in the outbox.
 */
internal class PressWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result {
        // A job without an id is retired rather than retried forever.
        val incidentId = inputData.getString(WorkManagerPressScheduler.KEY_INCIDENT_ID)
            ?: return Result.success()
        return try {
            val retire = SafetyCore.queue(applicationContext).runJob(incidentId)
            // PII-safe: the incident id is an opaque ULID, never the payload.
            Log.i(TAG, "job incident=$incidentId retire=$retire")
            if (retire) Result.success() else Result.retry()
        } catch (e: Exception) {
            // PII-safe: only the exception CLASS reaches logcat.
            Log.w(TAG, "job incident=$incidentId threw=${e.javaClass.simpleName}")
            // If send or the store throws, no attempt is recorded and the row stays PENDING, so
            // retrying repeats the same attempt.
            Result.retry()
        }
    }

    private companion object {
        const val TAG = "A4oPress"
    }
}
