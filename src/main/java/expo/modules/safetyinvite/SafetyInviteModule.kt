/*
 * Bridges JavaScript calls to Android for picking a contact, checking or requesting contact
 * access, reading contacts and sending a batch of invites through a composer. Activity results go
 * to the picker first, and only results it does not take reach the composer, by request code
 * alone. Foreground and destroy events are forwarded to the controllers. Invites are checked in
 * order, and the first bad one rejects the whole batch before the composer starts.
 */
package expo.modules.safetyinvite

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Exposes contact picking, contact reading and the invite composer to JS.
 * The picker and composer state lives in the two controllers below; this
 * class only wires their entry points and lifecycle events.
 */
class SafetyInviteModule : Module() {
  private val pick = ContactPick()
  private val composer = InviteComposer()

  /**
   * Throws when there is no React context, so every function reading it can fail here; inside
   * readContacts this becomes a contacts_unreadable rejection.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw SafetyInviteError("no_react_context")

  /**
   * Read fresh on each access and may be null, so callers must check it.
   */
  private val activity: Activity?
    get() = appContext.currentActivity

  override fun definition() = ModuleDefinition {
    Name("SafetyInvite")

    // A result not consumed by the picker belongs to the composer.
    OnActivityResult { sender, payload ->
      if (!pick.handleResult(sender, payload.requestCode, payload.resultCode, payload.data)) {
        composer.handleResult(payload.requestCode)
      }
    }

    OnActivityEntersForeground { composer.onActivityEntersForeground() }

    OnDestroy {
      pick.abandon()
      composer.abandon()
    }

    AsyncFunction("pickContact") { promise: Promise ->
      pick.start(activity, promise)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("requestContactsPermission") { promise: Promise ->
      val current = activity
      if (current == null) {
        promise.reject(SafetyInviteError("no_activity"))
        return@AsyncFunction
      }
      if (current.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED) {
        promise.resolve("granted")
      } else {
        current.requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 4801)
        // Resolves without waiting for the user's answer, so JavaScript has to check again with
        // hasContactsPermission.
        promise.resolve("requested")
      }
    }.runOnQueue(Queues.MAIN)

    Function("hasContactsPermission") {
      context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED
    }

    AsyncFunction("readContacts") { limit: Int, promise: Promise ->
      try {
        val ctx = context
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
          PackageManager.PERMISSION_GRANTED) {
          promise.reject(SafetyInviteError("contacts_permission_denied"))
          return@AsyncFunction
        }
        // Each contact becomes a plain map with four keys that JavaScript can read.
        val rows = ContactBook.read(ctx, limit).map {
          mapOf(
            "id" to it.id,
            "displayName" to it.displayName,
            "phone" to it.phone,
            "subtitle" to it.subtitle,
          )
        }
        promise.resolve(rows)
      } catch (e: Exception) {
        // The exception message is appended, so a failure with message "x" rejects with
        // "contacts_unreadable: x".
        promise.reject(SafetyInviteError("contacts_unreadable: ${e.message}"))
      }
    }

    // Validates every invite before handing the batch to the composer.
    AsyncFunction("presentInvites") { invites: List<InviteMessageRecord>, promise: Promise ->
      val ids = ArrayList<String>(invites.size)
      // These lists stay index-aligned: entry i of each comes from the i-th invite.
      val addresses = ArrayList<String>(invites.size)
      val bodies = ArrayList<String>(invites.size)

      for (invite in invites) {
        // isBlank rejects an id of only spaces, but the body check below uses isEmpty, so a body
        // of " " is accepted.
        if (invite.id.isBlank()) {
          promise.reject(SafetyInviteError("missing_contact_id"))
          return@AsyncFunction
        }
        if (invite.body.isEmpty()) {
          promise.reject(SafetyInviteError("empty_body"))
          return@AsyncFunction
        }
        // The address returned by InviteAddress.accept is stored instead of the raw phone, and a
        // refusal's reason becomes the rejection code.
        when (val accepted = InviteAddress.accept(invite.phone)) {
          is InviteAddress.Result.Refused -> {
            promise.reject(SafetyInviteError(accepted.reason))
            return@AsyncFunction
          }
          is InviteAddress.Result.Accepted -> {
            ids.add(invite.id)
            addresses.add(accepted.address)
            bodies.add(invite.body)
          }
        }
      }

      // The activity is passed as a lambda, so the composer reads whatever activity is current
      // when it calls it.
      composer.start({ activity }, ids, addresses, bodies, promise)
    }.runOnQueue(Queues.MAIN)

    Function("composerAvailable") { composer.composerAvailable(context) }

    Function("declaresPermission") { name: String ->
      val pm = context.packageManager
      val info = pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
      // A missing requestedPermissions array counts as not declared.
      info.requestedPermissions?.any { it == name } ?: false
    }
  }
}
