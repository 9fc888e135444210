/*
 * Checks that Ulid puts the timestamp first, so later ids sort higher, and that its parser accepts
 * only 26 uppercase Crockford characters.
 */
package expo.modules.safetycore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random

class UlidTest {
    @Test
    fun theTimestampLeadsInCrockfordBase32AndEveryIdIsCanonical() {
        val id = Ulid.generate(33L, Random(1))
        // 33 = 1 × 32 + 1, so the ten-character time field is eight zeros followed by "11";
        // Random(1) fixes the remaining characters.
        assertTrue(id.startsWith("0000000011"))
        assertTrue(Ulid.isCanonical(id))
        assertTrue(Ulid.generate(System.currentTimeMillis()) > id)
    }

    @Test
    fun onlyTwentySixCrockfordCharactersAreCanonical() {
        // I, L, O and U are outside Crockford's alphabet; lowercase and lengths of 25 and 27 are
        // refused as well.
        for (bad in listOf("01ARZ3NDEKTSV4RRFFQ69G5FAI", "01ARZ3NDEKTSV4RRFFQ69G5FAL", "01ARZ3NDEKTSV4RRFFQ69G5FAO",
            "01ARZ3NDEKTSV4RRFFQ69G5FAU", "01arz3ndektsv4rrffq69g5fav", "01ARZ3NDEKTSV4RRFFQ69G5FA", "01ARZ3NDEKTSV4RRFFQ69G5FAVV")) {
            assertFalse(bad, Ulid.isCanonical(bad))
        }
        assertEquals(true, Ulid.isCanonical("01ARZ3NDEKTSV4RRFFQ69G5FAV"))
    }
}
