/*
 * Takes a command name from the broadcast's cmd extra, defaulting to queue, and runs it on a
 * separate thread through SafetyCore's config, queue, device-key and registration helpers. It logs
 * one JSON line holding cmd, ok and either the result or the error. run chooses the command, and
 * post is the raw HTTP helper that only register uses. Any exception from a command becomes an
 * ok=false log line instead of a crash, including the error() calls for missing extras.
 */
package expo.modules.safetycore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// DEV receiver: runs a test command (the "cmd" extra) through the real
// SafetyCore seams and logs a JSON envelope with the outcome.
class SafetyCoreDevReceiver : BroadcastReceiver() {

    private companion object {
        const val TAG = "A4oDev"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val cmd = intent.getStringExtra("cmd") ?: "queue"
        // goAsync() keeps the broadcast alive while the command runs off
        // the main thread.
        val pending = goAsync()
        // pending.finish() in the finally block releases the broadcast whether run returns or
        // throws.
        Thread({
            try {
                val result = run(app, cmd, intent)
                Log.i(TAG, JSONObject().put("cmd", cmd).put("ok", true).put("result", result).toString())
            } catch (e: Exception) {
                // e.message can be null, so the exception's simple class name is logged in its
                // place.
                Log.w(
                    TAG,
                    JSONObject()
                        .put("cmd", cmd)
                        .put("ok", false)
                        .put("error", e.message ?: e.javaClass.simpleName)
                        .toString()
                )
            } finally {
                pending.finish()
            }
        }, "a4o-dev-cmd").start()
    }

    private fun run(context: Context, cmd: String, intent: Intent): Any {
        return when (cmd) {
            // configure / stage1 / register / authed set up and exercise the
            // device credential.
            "configure" -> {
                // put skips nulls, so only the extras that are present get written, and apiBaseUrl
                // cannot be set from this command and keeps its stored value.
                SafetyCore.config(context).put(
                    baseUrl = intent.getStringExtra("alert"),
                    credential = intent.getStringExtra("cred"),
                    deviceId = intent.getStringExtra("device"),
                )
                JSONObject(SafetyCore.config(context).describe())
            }
            "stage1" -> JSONObject(DeviceRegistration.ensure(context))
            "register" -> {
                val apiUrl = intent.getStringExtra("api") ?: error("api_url_required")
                val alertUrl = intent.getStringExtra("alert") ?: error("alert_url_required")
                // Reuse the already-registered device id when there is one.
                val existing = SafetyCore.config(context).deviceId()
                // A new id comes from the current wall-clock ms. It is saved only if the
                // registration below succeeds.
                val deviceId = existing ?: Ulid.generate(System.currentTimeMillis())
                val pub = DeviceKeys.publicKeyB64Url()
                val bodyObj = JSONObject()
                    .put("deviceId", deviceId)
                    .put("publicKey", pub)
                    .put("platform", "android")
                // trimEnd drops trailing slashes, so an api extra ending in '/' does not produce a
                // double slash before v1/device, and no bearer token is sent.
                val (status, resp) = post("${apiUrl.trimEnd('/')}/v1/device", bodyObj.toString(), null)
                // A body that is empty or not JSON becomes an empty object, so the opt lookups
                // below fall back to their defaults.
                val j = try { JSONObject(resp) } catch (_: Exception) { JSONObject() }
                val cred = j.optString("credential", "")
                // Both conditions must hold: a 2xx reply without a credential, or a credential
                // with a non-2xx status, saves nothing and leaves the config as it was.
                if (status in 200..299 && cred.isNotEmpty()) {
                    SafetyCore.config(context).put(alertUrl, cred, deviceId, apiUrl)
                }
                // Never log/echo the credential itself.
                JSONObject()
                    .put("status", status)
                    .put("deviceId", deviceId)
                    .put("publicKeyLength", pub.length)
                    .put("gotCredential", cred.isNotEmpty())
                    .put("reregistered", j.optBoolean("reregistered", false))
                    .put("reason", j.optString("reason", ""))
            }
            "authed" -> {
                val method = intent.getStringExtra("method") ?: "GET"
                val path = intent.getStringExtra("path") ?: error("path_required")
                val body = intent.getStringExtra("body")
                val target = intent.getStringExtra("target") ?: "alert"
                // Only the status, ok and the body's length are reported, never the body text, and
                // a missing or non-string body counts as length 0.
                val result = AuthedRequest.perform(context, method, path, body, target)
                JSONObject()
                    .put("status", result["status"])
                    .put("ok", result["ok"])
                    .put("bodyLength", (result["body"] as? String)?.length ?: 0)
            }
            "drain" -> JSONArray(SafetyCore.queue(context).drain())
            // newid mints a ULID without touching any press code path.
            "newid" -> Ulid.generate(System.currentTimeMillis())
            "press" -> {
                val incidentId = intent.getStringExtra("id")
                    ?: Ulid.generate(System.currentTimeMillis())
                // Drill presses use the network_only trigger.
                val trigger = "network_only"
                // crash=<ms>: kill the process this many ms after the press.
                if (intent.hasExtra("crash")) {
                    // The value stays on the SafetyCore object and is never cleared here, so later
                    // presses in the same process also arm the kill.
                    SafetyCore.crashAfterPressMs = intent.getLongExtra("crash", 0L)
                }
                val requestJson = JSONObject().put("trigger", trigger).put("isDrill", true).toString()
                // The row is written before the kill is armed, so even a short crash delay fires
                // after the press has been recorded.
                val ack = SafetyCore.queue(context).press(incidentId, requestJson)
                SafetyCore.armCrashIfRequested()
                // A real send attempt on its own thread.
                Thread({ SafetyCore.queue(context).attempt(incidentId) }, "a4o-dev-send").start()
                // These timings come from the ack and are logged without waiting for the send
                // thread started just above.
                JSONObject()
                    .put("incidentId", ack.row.incidentId)
                    .put("state", ack.row.state.name.lowercase())
                    .put("createdAtMs", ack.row.createdAtMs)
                    .put("writeMs", ack.writeMs)
                    .put("enqueueMs", ack.enqueueMs)
            }
            "queue" -> JSONObject(SafetyCore.state(context))
            "resolve" -> {
                val incidentId = intent.getStringExtra("incidentId")
                    ?: error("incidentId_required")
                // marked reports whatever markResolved returned for this incident id.
                JSONObject().put("marked", SafetyCore.queue(context).markResolved(incidentId))
            }
            "dial911" -> JSONObject().put("monoMs", SafetyCore.dial911(context))
            else -> error("unknown_cmd")
        }
    }

    /**
     * Uses an 8 s connect timeout and a 15 s read timeout, and returns the status code together
     * with the response text.
     */
    private fun post(url: String, body: String, bearer: String?): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 8_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.setRequestProperty("content-type", "application/json")
            if (bearer != null) conn.setRequestProperty("authorization", "Bearer $bearer")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // Non-2xx replies are read from errorStream, which can be null, and in that case the
            // text is empty.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return status to text
        } finally {
            // Disconnecting in finally closes the connection even when writing the body or reading
            // the reply throws.
            conn.disconnect()
        }
    }
}
