/*
 * Tests that LocationBuffer keeps one fix per timestamp and drops fixes older than its window,
 * reading the buffer back through its JSON.
 */
package expo.modules.safetyrespond

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocationBufferTest {
    @Test
    fun keepsAnHourBeforeTheNewestFixOneFixATimestampAndUnknownAccuracyAsNull() {
        val buffer = LocationBuffer(RuntimeEnvironment.getApplication())
        buffer.record(1_000L, 1.0, 1.0, 3f)
        // This fix has the same timestamp as the one above, and the expected count of 2, lat 2.0
        // and null accuracy show that the later fix replaces the earlier one.
        buffer.record(1_000L, 2.0, 2.0, null)
        buffer.record(1_000L + LocationBuffer.WINDOW_MS, 3.0, 3.0, 4f)
        val json = JSONArray(buffer.readJson())
        assertEquals(2, buffer.count())
        assertEquals(JSONObject.NULL, json.getJSONObject(0).get("accuracyM"))
        assertEquals(2.0, json.getJSONObject(0).getDouble("lat"), 0.0)
        // The newest fix is now at WINDOW_MS + 1001, so the fix at 1000 is WINDOW_MS + 1 old and
        // must drop, while a fix exactly WINDOW_MS old was kept above.
        buffer.record(1_001L + LocationBuffer.WINDOW_MS, 4.0, 4.0, 4f)
        assertEquals(listOf(3.0, 4.0), JSONArray(buffer.readJson()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getDouble("lat") } })
    }
}
