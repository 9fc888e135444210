package expo.modules.safetyrespond

import android.content.Context
import android.content.SharedPreferences

/**
 * Local ACK cursor.
 *
 * Stores the highest event sequence seen per incident. The stored value
 * only ever moves forward; a lower or equal cursor is ignored.
 */
class CursorStore(context: Context) {

  private val prefs: SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Returns 0 for an incident that has never been stored.
   */
  fun get(incidentId: String): Int = prefs.getInt(key(incidentId), 0)

  fun put(incidentId: String, cursor: Int) {
    val current = get(incidentId)
    // Keeps the cursor monotonic, so equal or lower values never overwrite. For example, with 7
    // stored, put(id, 5) is dropped.
    if (cursor <= current) return
    prefs.edit().putInt(key(incidentId), cursor).apply()
  }

  private fun key(incidentId: String) = "cursor:$incidentId"

  private companion object {
    const val PREFS = "a4o_respond_cursor"
  }
}
