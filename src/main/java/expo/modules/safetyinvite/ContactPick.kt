package expo.modules.safetyinvite

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import expo.modules.kotlin.Promise

/**
 * Values of the "outcome" key in every result map; only OUTCOME_PICKED carries a non-null
 * "contact".
 */
const val OUTCOME_CANCELLED = "cancelled"
const val OUTCOME_NO_GRANT = "no_grant"
const val OUTCOME_NO_NUMBER = "no_number"
const val OUTCOME_NO_PICKER = "no_picker"
const val OUTCOME_PICKED = "picked"

/**
 * Invokes the platform contact picker, then reads the selected contact's phone.
 *
 * Uses `ACTION_PICK` with the phone content type, so the OS shows its own UI and
 * hands back only the one row the user tapped.
 *
 * The result is correlated by request code and threaded back through
 * `handleResult`.
 */
class ContactPick {
    /**
     * Promise of the one pick in flight; null when none is outstanding.
     */
    private var pending: Promise? = null

    fun start(activity: Activity?, promise: Promise) {
        // Only one pick at a time: a second call is rejected and the first keeps waiting.
        if (pending != null) {
            promise.reject(SafetyInviteError("picker_busy"))
            return
        }
        if (activity == null) {
            promise.reject(SafetyInviteError("no_activity"))
            return
        }

        val intent = Intent(Intent.ACTION_PICK).apply {
            type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        }
        try {
            // Set before launching so the result can find it; each catch clears it so a failed
            // launch does not block later picks.
            pending = promise
            activity.startActivityForResult(intent, REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            pending = null
            // No app handles the pick intent, which is reported as an outcome rather than an
            // error.
            promise.resolve(outcome(OUTCOME_NO_PICKER))
        } catch (e: Exception) {
            pending = null
            promise.reject(SafetyInviteError("picker_start_failed"))
        }
    }

    /**
     * Resolves the pending promise when [requestCode] is ours. Returns true when
     * the request code is ours, false otherwise.
     */
    fun handleResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        // The code is ours even with nothing pending (e.g. after abandon), so the result is still
        // claimed and dropped.
        val promise = pending ?: return true
        // Cleared before resolving so the promise settles exactly once.
        pending = null

        if (resultCode != Activity.RESULT_OK) {
            promise.resolve(outcome(OUTCOME_CANCELLED))
            return true
        }
        val uri = data?.data
        // An OK result without a Uri is treated like a cancel.
        if (uri == null) {
            promise.resolve(outcome(OUTCOME_CANCELLED))
            return true
        }

        try {
            promise.resolve(read(activity, uri))
        } catch (e: SecurityException) {
            promise.resolve(outcome(OUTCOME_NO_GRANT))
        } catch (e: Exception) {
            promise.resolve(outcome(OUTCOME_NO_NUMBER))
        }
        return true
    }

    /** Reads the picked contact's first phone row from the returned content Uri. */
    private fun read(activity: Activity, uri: Uri): Map<String, Any?> {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
        )
        val cursor = activity.contentResolver.query(uri, projection, null, null, null)
            ?: return outcome(OUTCOME_NO_NUMBER)
        try {
            // An empty cursor and a number that is blank after trimming both count as no number.
            if (!cursor.moveToFirst()) return outcome(OUTCOME_NO_NUMBER)

            val number = columnString(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER)?.trim()
            if (number.isNullOrEmpty()) return outcome(OUTCOME_NO_NUMBER)

            // getTypeLabel handles both the preset int type and a custom label,
            // and returns the localized string ("mobile", "home", …).
            val typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
            val subtitle = if (typeIndex >= 0 && !cursor.isNull(typeIndex)) {
                ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                    activity.resources,
                    cursor.getInt(typeIndex),
                    columnString(cursor, ContactsContract.CommonDataKinds.Phone.LABEL) ?: "",
                )?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            } else {
                null
            }

            return mapOf(
                "outcome" to OUTCOME_PICKED,
                "contact" to mapOf(
                    "displayName" to (columnString(cursor, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)?.trim() ?: ""),
                    "phone" to number,
                    "e164" to columnString(cursor, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)?.trim()?.takeIf { it.isNotEmpty() },
                    "subtitle" to subtitle,
                ),
            )
        } finally {
            // Closed in finally so every early return above releases the cursor.
            cursor.close()
        }
    }

    private fun columnString(cursor: android.database.Cursor, column: String): String? {
        val index = cursor.getColumnIndex(column)
        // Null both for a column absent from the cursor and for an SQL NULL value.
        return if (index >= 0 && !cursor.isNull(index)) cursor.getString(index) else null
    }

    /** Resolves a pending pick as cancelled. */
    fun abandon() {
        // A no-op when nothing is pending; a result arriving afterwards is dropped by
        // handleResult.
        val promise = pending ?: return
        pending = null
        promise.resolve(outcome(OUTCOME_CANCELLED))
    }

    private fun outcome(name: String): Map<String, Any?> = mapOf("outcome" to name, "contact" to null)

    /**
     * REQUEST_CODE must differ from any other request code the host activity uses, since
     * handleResult claims every result carrying it.
     */
    companion object {
        /** Request code that tags the picker's activity result. */
        const val REQUEST_CODE = 0xA401
    }
}
