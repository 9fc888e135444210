package expo.modules.safetycore

import java.util.Random

/**
 * ULID (Universally Unique Lexicographically Sortable Identifier) generation /
 * validation. A local copy — no dep.
 *
 * 10-char Crockford base32 timestamp (ms) ‖ 16 random Crockford base32 chars
 * = 26 chars total.
 */
object Ulid {
    /** Crockford base32 alphabet: 0-9, A-Z minus I, L, O, U. */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** 26-char Crockford base32, no I/L/O/U. */
    private val CANONICAL = Regex("^[0-9A-HJKMNP-TV-Z]{26}\$")

    /** `true` iff `s` is a canonical ULID. */
    fun isCanonical(s: String): Boolean = CANONICAL.matches(s)

    /**
     * Generate a new ULID. [nowMs] is passed in so the caller controls the
     * timestamp and tests are deterministic.
     *
     * @param nowMs Wall-clock timestamp in ms.
     * @param random Entropy source (defaults to a fresh `Random`). Pass one in
     *   tests to drive deterministic output.
     *
     * @returns The canonical Crockford base32 ULID string (26 uppercase chars).
     */
    fun generate(
        nowMs: Long,
        random: Random = Random(),
    ): String {
        // Timestamp: big-endian base32 across chars [0, 9].
        val chars = CharArray(26)
        // Ten 5-bit chars hold the low 50 bits of nowMs; higher bits are dropped.
        var t = nowMs
        for (i in 9 downTo 0) {
            // nowMs = 33 gives '1' at index 9 (33 and 31), then t = 1 gives '1' at index 8, so the
            // prefix is "0000000011".
            chars[i] = ALPHABET[(t and 31L).toInt()]
            t = t shr 5
        }

        // Randomness: one random base32 char each across chars [10, 25].
        for (idx in 10..25) {
            // 16 chars of 5 bits each give 80 random bits. nextInt(32) maps straight onto the
            // 32-char alphabet.
            chars[idx] = ALPHABET[random.nextInt(32)]
        }
        // Every char comes from ALPHABET, so the result always matches CANONICAL.
        return String(chars)
    }
}
