package expo.modules.safetycore

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlin.text.Charsets

/**
 * The one way out with the device credential attached.
 *
 * The caller names a path and a service, never a host, so that a caller
 * cannot choose where the device credential is sent.
 */
object AuthedRequest {

    private const val TAG = "A4oAuth"

    /** No base URL or no device credential is configured. */
    const val STATUS_UNCONFIGURED = -2

    /** The request failed before a response was read. */
    const val STATUS_TRANSPORT = -1

    /** Bound every wait so a request can never hang its thread. */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    /**
     * A path on this device's own server: starts with exactly one `/`, names no
     * host, carries no control characters.
     */
    internal fun isSafePath(path: String): Boolean {
        if (!path.startsWith("/")) return false
        // "//" and "/\" at the start are read as the start of a host by many URL parsers, so both
        // are refused.
        if (path.startsWith("//")) return false
        if (path.startsWith("/\\")) return false
        // Refusing CR, LF and other control characters keeps them out of the request line and the
        // log line.
        return path.none { it.isISOControl() }
    }

    /**
     * Method + path, on this device's configured server only.
     *
     * @param context app context, used to read the configuration
     * @param method GET / POST / PUT / PATCH / DELETE
     * @param path server-relative path, starting with a single '/'
     * @param body already-serialised body; the caller owns serialisation so
     *   this function never re-encodes someone else's payload
     * @param target service name, "alert" or "api"
     */
    fun perform(
        context: Context,
        method: String,
        path: String,
        body: String?,
        target: String = "alert",
    ): Map<String, Any> {
        require(isSafePath(path)) {
            "path must begin with a single '/' and name no host — got a value that " +
                "is not a path on this device's own server. This function takes a " +
                "PATH and never a URL, so that a caller cannot choose where the " +
                "device credential is sent."
        }
        // Lower-case input such as "get" is accepted, and the check below sees the upper-cased
        // form.
        val verb = method.uppercase()
        require(verb in setOf("GET", "POST", "PUT", "PATCH", "DELETE")) { "unsupported method: $verb" }

        val config = SafetyCore.config(context)
        // The caller never chooses a host: it names a service and the config
        // holds both addresses.
        val base = when (target) {
            "alert" -> config.baseUrl()
            "api" -> config.apiBaseUrl()
            else -> throw IllegalArgumentException(
                "unknown target: $target. This takes a SERVICE NAME -- \"alert\" or " +
                    "\"api\" -- and never a host, so that a caller cannot choose where " +
                    "the device credential is sent."
            )
        }
        val token = config.credential()

        // Return before opening any connection, so nothing is sent without both a host and the
        // credential.
        if (base.isNullOrBlank() || token.isNullOrBlank()) {
            return mapOf("status" to STATUS_UNCONFIGURED, "ok" to false, "body" to "")
        }

        var connection: HttpURLConnection? = null
        try {
            val url = URL(base.trimEnd('/') + path)
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = verb
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // The device credential.
                setRequestProperty("authorization", "Bearer $token")
                setRequestProperty("accept", "application/json")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("content-type", "application/json")
                }
            }

            if (body != null) {
                // The body must be written before responseCode is read, because reading the
                // response code completes the request.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            val status = connection.responseCode
            val stream =
                if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null when an error response has no body, and then body is "".
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            // Status and path only: never the body, never the token.
            Log.i(TAG, "$verb $path -> $status")

            return mapOf(
                "status" to status,
                // An out-of-range status is a refusal as far as the caller is
                // concerned, so it must not read as success.
                "ok" to (status in 200..299),
                "body" to text,
            )
        } catch (transport: IOException) {
            // Describe the failure, never its message.
            Log.i(TAG, "$verb $path -> transport=${transport.javaClass.simpleName}")
            return mapOf(
                "status" to STATUS_TRANSPORT,
                "ok" to false,
                "body" to transport.javaClass.simpleName,
            )
        } catch (unexpected: Exception) {
            Log.w(TAG, "$verb $path -> error=${unexpected.javaClass.simpleName}")
            return mapOf(
                "status" to STATUS_TRANSPORT,
                "ok" to false,
                "body" to unexpected.javaClass.simpleName,
            )
        } finally {
            // This runs on every exit from the try, including all three returns.
            connection?.disconnect()
        }
    }
}
