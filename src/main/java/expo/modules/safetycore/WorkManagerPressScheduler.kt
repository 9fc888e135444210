package expo.modules.safetycore

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * The real [PressScheduler]: enqueue a network-constrained, exponential-backoff
 * [PressWorker] under a stable unique work name. Unique work + `KEEP` means a
 * second enqueue for the same incident does not replace the first.
 *
 * @property appContext Application context, so no Activity is held.
 */
class WorkManagerPressScheduler(
    context: Context,
) : PressScheduler {
    /**
     * WorkManager holds on to the context it is given, so only the application context is passed.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Enqueue the work request under [uniqueName] for [incidentId]. The input data
     * carries just the `incidentId`.
     */
    override fun enqueueKeep(incidentId: String) {
        // Only the incident id travels with the work. Everything else has to be looked up by that
        // id when the work runs.
        val input = Data.Builder().putString(KEY_INCIDENT_ID, incidentId).build()
        // WorkManager does not accept a backoff below 10 seconds, so 10 is the smallest base it
        // will honour. Retries then double: 10 s, 20 s, 40 s. The enqueue below blocks the calling
        // thread for up to ENQUEUE_TIMEOUT_SECONDS and throws on timeout or failure.
        val request =
            OneTimeWorkRequest
                .Builder(PressWorker::class.java)
                .setConstraints(
                    // Run only with a connected network.
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                // BACKOFF_BASE_SECONDS base, exponential backoff.
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    BACKOFF_BASE_SECONDS,
                    TimeUnit.SECONDS,
                ).setInputData(input)
                .addTag(TAG_PRESS)
                .build()
        // Wait a bounded time for the enqueue so the caller can observe
        // scheduling failure.
        WorkManager
            .getInstance(appContext)
            .enqueueUniqueWork(uniqueName(incidentId), ExistingWorkPolicy.KEEP, request)
            .result
            .get(ENQUEUE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * Constants shared by the enqueue path and the worker.
     */
    companion object {
        /** Tag the worker is enqueued under. */
        const val TAG_PRESS = "a4o.press"

        /** Input key the scheduler stamps and the worker reads. */
        const val KEY_INCIDENT_ID = "incidentId"

        /** Exponential backoff base (seconds). */
        private const val BACKOFF_BASE_SECONDS = 10L

        /** Bound for the WorkManager enqueue future. */
        private const val ENQUEUE_TIMEOUT_SECONDS = 5L

        /** Stable unique-work name per [incidentId]. */
        fun uniqueName(incidentId: String): String = "a4o.press.$incidentId"
    }
}
