package expo.modules.safetyrespond

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Background location buffer.
 *
 * Fixes are recorded into a small SQLite table, read back as JSON and
 * cleared on demand.
 *
 * The buffer is an append log with a small retention window -
 * entries older than [WINDOW_MS] are removed on every write.
 */
class LocationBuffer(context: Context) {

  companion object {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    const val WINDOW_MS: Long = 60 * 60 * 1000L // 1 hour
    private const val DB_NAME = "a4o_respond_buffer.db"
    private const val DB_VERSION = 1
  }

  private val helper = object : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
      // `at` is the primary key, so two fixes with the same timestamp keep only the later write,
      // because of INSERT OR REPLACE.
      db.execSQL(
        """
        CREATE TABLE IF NOT EXISTS buffered_fix (
          at         INTEGER NOT NULL PRIMARY KEY,
          lat        REAL    NOT NULL,
          lon        REAL    NOT NULL,
          accuracy_m REAL
        )
        """.trimIndent(),
      )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
      // Any version bump discards all buffered fixes.
      db.execSQL("DROP TABLE IF EXISTS buffered_fix")
      onCreate(db)
    }
  }

  fun record(atMs: Long, lat: Double, lon: Double, accuracyM: Float?) {
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
      // The window is measured from the new fix's time, not the clock. A fix at 10,000,000 ms
      // removes rows before 6,400,000 ms.
      db.execSQL(
        "INSERT OR REPLACE INTO buffered_fix (at, lat, lon, accuracy_m) VALUES (?, ?, ?, ?)",
        arrayOf<Any?>(atMs, lat, lon, accuracyM?.toDouble()),
      )
      // Age out anything older than the retention window on every write.
      db.execSQL("DELETE FROM buffered_fix WHERE at < ?", arrayOf<Any?>(atMs - WINDOW_MS))
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  fun count(): Int {
    helper.readableDatabase.rawQuery("SELECT COUNT(*) FROM buffered_fix", null).use { c ->
      if (c.moveToFirst()) return c.getInt(0)
    }
    return 0
  }

  /**
   * Reads rows in time order without deleting them; they stay until clear() or ageing. A null
   * accuracy is emitted as JSON null.
   */
  fun readJson(): String {
    val out = JSONArray()
    helper.readableDatabase
      .rawQuery("SELECT at, lat, lon, accuracy_m FROM buffered_fix ORDER BY at ASC", null)
      .use { c ->
        while (c.moveToNext()) {
          val obj = JSONObject()
          obj.put("at", c.getLong(0))
          obj.put("lat", c.getDouble(1))
          obj.put("lon", c.getDouble(2))
          if (c.isNull(3)) obj.put("accuracyM", JSONObject.NULL)
          else obj.put("accuracyM", c.getDouble(3))
          out.put(obj)
        }
      }
    return out.toString()
  }

  fun clear() {
    helper.writableDatabase.execSQL("DELETE FROM buffered_fix")
  }
}
