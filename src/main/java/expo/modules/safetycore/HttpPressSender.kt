package expo.modules.safetycore

import android.content.Context
import org.json.JSONObject

/**
 * The real [PressSender]: posts the row's payload verbatim (the core is opaque to it) to the alert
 * service through [AuthedRequest], the one way out with the device credential attached.
 */
class HttpPressSender(
    private val context: Context,
    // AuthedRequest reads the same process-wide config through SafetyCore.
    @Suppress("unused") private val config: SafetyCoreConfig,
) : PressSender {

    override fun send(row: PressRow): SendResult {
        // Wall time just before the request, the basis of sendToReceiveMs.
        val sentAtMs = System.currentTimeMillis()
        val response = AuthedRequest.perform(
            context, "POST", "/v1/incidents/${row.incidentId}/panic", row.payload,
        )
        val status = response["status"] as Int
        if (status in 200..299) {
            val body = try { JSONObject(response["body"] as String) } catch (_: Exception) { JSONObject() }
            val receivedAtMs = if (body.has("receivedAtMs")) body.getLong("receivedAtMs") else null
            return SendResult(
                outcome = SendOutcome.OK,
                serverReceivedAtMs = receivedAtMs,
                sendToReceiveMs = receivedAtMs?.minus(sentAtMs),
                // Null where the server gave none, never 0.
                recipients = if (body.has("recipients")) body.getInt("recipients") else null,
                rungsScheduled = if (body.has("rungsScheduled")) body.getInt("rungsScheduled") else null,
            )
        }
        val outcome = when (status) {
            // A later attempt can go through.
            AuthedRequest.STATUS_UNCONFIGURED, AuthedRequest.STATUS_TRANSPORT, 401, 408, 429 -> SendOutcome.RETRY
            in 500..599 -> SendOutcome.RETRY
            else -> SendOutcome.DEAD
        }
        val error = when (status) {
            AuthedRequest.STATUS_UNCONFIGURED -> "unconfigured"
            // AuthedRequest puts the exception class in the body of a transport failure.
            AuthedRequest.STATUS_TRANSPORT -> "transport:${response["body"]}"
            else -> "http_$status"
        }
        return SendResult(outcome = outcome, error = error)
    }
}
