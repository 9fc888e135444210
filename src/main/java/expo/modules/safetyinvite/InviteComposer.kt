package expo.modules.safetyinvite

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.Promise

internal const val PRESENT_PRESENTED = "presented"
internal const val PRESENT_NO_COMPOSER = "no_composer"
internal const val PRESENT_FAILED = "failed"
internal const val PRESENT_NOT_REACHED = "not_reached"

/**
 * Presents one invite to each recipient's own SMS composer via
 * `Intent.ACTION_SENDTO` with the `smsto:` scheme, one after another.
 *
 * - A recipient is one SMS address, accepted and normalised by
 *   [InviteAddress]; the composer is addressed as `smsto:<number>`.
 * - Each recipient gets its own body, passed as the `sms_body` extra.
 * - Presentation never delivers a message: the user reviews and taps Send in
 *   the composer. One compose may be on screen at a time; the next presents
 *   only once the previous one has left the screen.
 *
 * The composer is driven through the host Activity's `startActivityForResult`.
 */
class InviteComposer {
  private var activityOf: (() -> Activity?)? = null
  private var session: Session? = null

  @Suppress("LongParameterList")
  fun start(
    activityOf: () -> Activity?,
    ids: List<String>,
    addresses: List<String>,
    bodies: List<String>,
    promise: Promise,
  ) {
    if (session != null) {
      // Only one run at a time: results arrive on a single request code.
      promise.reject(SafetyInviteError("composer_busy"))
      return
    }
    if (ids.isEmpty()) {
      promise.reject(SafetyInviteError("no_recipients"))
      return
    }
    if (addresses.size != ids.size || bodies.size != ids.size) {
      promise.reject(SafetyInviteError("mismatched_recipients"))
      return
    }
    // One refused address rejects the whole run before any composer opens. The return exits start,
    // and the first refused address in list order gives the reason.
    val accepted =
      addresses.map { raw ->
        when (val result = InviteAddress.accept(raw)) {
          is InviteAddress.Result.Accepted -> result.address
          is InviteAddress.Result.Refused -> {
            promise.reject(SafetyInviteError(result.reason))
            return
          }
        }
      }
    // This is checked only after validation, so a bad address is reported even when no Activity is
    // present.
    if (activityOf() == null) {
      promise.reject(SafetyInviteError("no_activity"))
      return
    }

    // The session is stored before presentNext, because presentNext can settle synchronously and
    // clear it when every recipient fails.
    val current = Session(ids, accepted, bodies, promise)
    session = current
    this.activityOf = activityOf
    presentNext(current)
  }

  /** Routed from the host Activity's `onActivityResult`; true when it is ours. */
  fun handleResult(requestCode: Int): Boolean {
    if (requestCode != REQUEST_CODE) {
      return false
    }
    // The app's return to the foreground that follows this result belongs to the same compose.
    session?.takeIf { it.onScreen >= 0 }?.foregroundOwed = true
    advance()
    return true
  }

  /**
   * Aborts an in-flight run: the held promise resolves with the outcomes
   * recorded so far and no further compose presents.
   */
  fun abandon() {
    val current = session ?: return
    settle(current)
  }

  /**
   * Called when the host Activity enters the foreground again. A recipient
   * whose compose is still marked on screen then means it was left without a
   * result, so the next one presents. The foreground that follows a result is
   * that compose's own return, already moved past, so it cannot skip a recipient.
   */
  fun onActivityEntersForeground() {
    val current = session ?: return
    if (current.foregroundOwed) {
      current.foregroundOwed = false
      return
    }
    advance()
  }

  /** Moves past the one compose that left the screen, if it has one. */
  private fun advance() {
    val current = session ?: return
    val shown = current.onScreen
    if (shown < 0) {
      return
    }
    // An index that was already advanced past is never advanced again, so a second signal for the
    // same compose presents nothing.
    if (shown == current.advancedFrom) {
      return
    }
    // This is recorded before presenting, so a re-entrant call sees onScreen as -1 and returns.
    current.advancedFrom = shown
    current.onScreen = -1
    presentNext(current)
  }

  private fun presentNext(current: Session) {
    while (current.next < current.ids.size) {
      val index = current.next
      // next moves on before the attempt, so a recipient whose launch fails is not retried.
      current.next += 1

      val activity = activityOf?.invoke()
      if (activity == null) {
        // Foreground was lost mid-run: the remaining recipients were not reached.
        settle(current)
        return
      }

      val intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("$SMS_SCHEME:${current.addresses[index]}"))
          .putExtra(EXTRA_SMS_BODY, current.bodies[index])
      try {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, REQUEST_CODE)
        // Only the launch is recorded. Whether the user sent or cancelled is not tracked.
        current.outcomes[index] = PRESENT_PRESENTED
        current.onScreen = index
        // Wait here for handleResult or onActivityEntersForeground to continue the run.
        return
      } catch (error: ActivityNotFoundException) {
        // No messaging app resolves smsto:.
        current.outcomes[index] = PRESENT_NO_COMPOSER
      } catch (error: Exception) {
        // Any other launch failure marks this recipient and moves on to the next.
        current.outcomes[index] = PRESENT_FAILED
      }
    }

    settle(current)
  }

  private fun settle(current: Session) {
    // This is cleared before resolving, so later results and foreground calls do nothing and a new
    // start is allowed.
    session = null
    activityOf = null

    // With outcomes presented, no_composer, presented, presentedCount is 2.
    current.promise.resolve(
      mapOf(
        "presentedCount" to current.outcomes.count { it == PRESENT_PRESENTED },
        "presentations" to
          current.ids.indices.map { index ->
            mapOf("id" to current.ids[index], "outcome" to current.outcomes[index])
          },
      )
    )
  }

  /** Whether at least one messaging app resolves the `smsto:` scheme. */
  fun composerAvailable(context: Context): Boolean {
    // With no number after the scheme, this only checks that some app handles smsto:.
    val probe = Intent(Intent.ACTION_SENDTO, Uri.parse("$SMS_SCHEME:"))
    return probe.resolveActivity(context.packageManager) != null
  }

  private class Session(
    val ids: List<String>,
    val addresses: List<String>,
    val bodies: List<String>,
    val promise: Promise,
  ) {
    var next = 0
    /**
     * Slots start as not_reached, so a settle from abandon reports untried recipients that way.
     */
    val outcomes = MutableList(ids.size) { PRESENT_NOT_REACHED }

    /** The index whose compose is currently on screen, or -1 when none is. */
    var onScreen = -1

    /** The last on-screen index already advanced past, or -1 when none was. */
    var advancedFrom = -1

    /** A result moved the run on, and the app's return to the foreground after it is still due. */
    var foregroundOwed = false
  }

  companion object {
    /** Extra name the compose activity reads for the prefilled body. */
    const val EXTRA_SMS_BODY = "sms_body"

    /** URL scheme for SMS composers. */
    const val SMS_SCHEME = "smsto"

    /** Private request code; the module owns the only composer run per session. */
    const val REQUEST_CODE = 0xA402
  }
}
