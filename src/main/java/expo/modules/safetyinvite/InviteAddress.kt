package expo.modules.safetyinvite

/**
 * The fail-closed address policy for composer recipients.
 *
 * An address is accepted only when it is a single phone number: an optional leading `+`
 * followed by 3–20 digits once spaces, hyphens and parentheses are stripped. Everything
 * else is refused: a comma or semicolon (one address that fans out to several recipients),
 * a control character, a too-short or too-long number, and letters or any other
 * punctuation. A refused address is never silently trimmed to a different one.
 *
 * The accepted value is a normalised number, so no separator or line break can reach the
 * address a composer is handed.
 */
object InviteAddress {
  /** Shortest accepted number of digits (excluding the leading `+`). */
  private const val MIN_DIGITS = 3

  /** Longest accepted number of digits (excluding the leading `+`). */
  private const val MAX_DIGITS = 20

  /** Punctuation stripped before digit validation. */
  private val STRIPPED = charArrayOf(' ', '-', '(', ')')

  /** Separators that would turn one recipient into several, so they are refused outright. */
  private val SEPARATORS = charArrayOf(',', ';')

  /** The verdict for one address. */
  sealed interface Result {
    /** The address is safe to hand to a composer as a single recipient. */
    data class Accepted(val address: String) : Result

    /** The address was refused, with this reason. */
    data class Refused(val reason: String) : Result
  }

  /**
   * Classifies [raw] and returns the normalised number or the reason for refusing it.
   */
  fun accept(raw: String): Result {
    // trim() removes whitespace, including line breaks, only at the ends. A break inside the
    // address survives and is refused by the digit check.
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) {
      return Result.Refused(REASON_EMPTY)
    }
    // Separators are checked before stripping, so "1,2" reports multiple_recipients rather than
    // illegal_character.
    if (trimmed.any { it in SEPARATORS }) {
      return Result.Refused(REASON_SEPARATOR)
    }

    val stripped = trimmed.filterNot { it in STRIPPED }
    if (stripped.isEmpty()) {
      return Result.Refused(REASON_EMPTY)
    }
    // Only one leading '+' is dropped. Any other '+' stays in digits and is refused as illegal.
    val digits = if (stripped[0] == '+') stripped.substring(1) else stripped
    // Reached for input such as "+" or "( + )", which strip down to a bare '+'.
    if (digits.isEmpty()) {
      return Result.Refused(REASON_EMPTY)
    }
    if (digits.any { it !in '0'..'9' }) {
      return Result.Refused(REASON_ILLEGAL)
    }
    if (digits.length < MIN_DIGITS) {
      return Result.Refused(REASON_TOO_SHORT)
    }
    if (digits.length > MAX_DIGITS) {
      return Result.Refused(REASON_TOO_LONG)
    }
    // The '+' is kept in the result: "+1 (234) 567" becomes "+1234567".
    return Result.Accepted(stripped)
  }

  /**
   * These strings are embedded in the SafetyInviteError message, so renaming one changes what JS
   * sees.
   */
  const val REASON_EMPTY = "empty_address"
  const val REASON_SEPARATOR = "multiple_recipients"
  const val REASON_ILLEGAL = "illegal_character"
  const val REASON_TOO_SHORT = "address_too_short"
  const val REASON_TOO_LONG = "address_too_long"
}
