package expo.modules.safetycore

/**
 * The result of a panic send.
 *
 * @property outcome Exactly one of [SendOutcome].
 * @property serverReceivedAtMs Wall-clock ms the server reported, if it answered.
 * @property sendToReceiveMs Measured send-to-receive delta, if the server answered.
 * @property recipients Recipient count reported by the server; null while unknown.
 * @property rungsScheduled Number of rungs scheduled; null while unknown.
 * @property error Optional human-readable cause of a failure outcome.
 */
public data class SendResult(
    val outcome: SendOutcome,
    val serverReceivedAtMs: Long? = null,
    val sendToReceiveMs: Long? = null,
    // The server's answer, carried up so the caller does not have to derive its own.
    val recipients: Int? = null,
    val rungsScheduled: Int? = null,
    val error: String? = null,
)
