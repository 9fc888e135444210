package expo.modules.safetycore

import android.content.Context

/**
 * Stage 1 of device registration: this install's device id and device key (dk1) exist.
 * Idempotent; returns metadata only, never key material.
 */
internal object DeviceRegistration {

    fun ensure(context: Context): Map<String, Any?> {
        val config = SafetyCore.config(context)
        val storedId = config.deviceId()
        val deviceId = storedId ?: Ulid.generate(System.currentTimeMillis())
        if (storedId == null) config.put(baseUrl = null, credential = null, deviceId = deviceId)
        val keyExisted = DeviceKeys.exists()
        // Makes dk1 on first use.
        val publicKey = DeviceKeys.publicKeyB64Url()
        return mapOf(
            "deviceId" to deviceId,
            "publicKeyLength" to publicKey.length,
            "created" to (storedId == null || !keyExisted),
        )
    }
}
