/*
 * Keeps the alert base URL, API base URL, credential and device id as strings in one private
 * SharedPreferences file, and each getter returns null when its key was never written.
 */
package expo.modules.safetycore

import android.content.Context
import android.content.SharedPreferences

// Wiring config persisted in SharedPreferences, .commit()ed synchronously.
class SafetyCoreConfig(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "a4o-safety-core", Context.MODE_PRIVATE
        )

    fun baseUrl(): String? = prefs.getString(KEY_BASE_URL, null)
    fun apiBaseUrl(): String? = prefs.getString(KEY_API_BASE_URL, null)
    fun credential(): String? = prefs.getString(KEY_CREDENTIAL, null)
    fun deviceId(): String? = prefs.getString(KEY_DEVICE_ID, null)

    /**
     * A null argument leaves that stored value untouched rather than clearing it, so callers can
     * update one field at a time; commit() writes synchronously and its boolean result is ignored.
     */
    fun put(baseUrl: String?, credential: String?, deviceId: String?, apiBaseUrl: String? = null) {
        prefs.edit().apply {
            baseUrl?.let { putString(KEY_BASE_URL, it) }
            credential?.let { putString(KEY_CREDENTIAL, it) }
            deviceId?.let { putString(KEY_DEVICE_ID, it) }
            apiBaseUrl?.let { putString(KEY_API_BASE_URL, it) }
        }.commit()
    }

    // Metadata only — reports whether a credential exists, never the credential itself.
    fun describe(): Map<String, Any?> = mapOf(
        "baseUrl" to baseUrl(),
        "hasCredential" to (credential() != null),
        "deviceId" to deviceId(),
    )

    private companion object {
        const val KEY_BASE_URL = "base_url"
        const val KEY_API_BASE_URL = "api_base_url"
        const val KEY_CREDENTIAL = "credential"
        const val KEY_DEVICE_ID = "device_id"
    }
}
