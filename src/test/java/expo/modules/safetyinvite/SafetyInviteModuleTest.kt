package expo.modules.safetyinvite

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Phone

/** Each SafetyInvite job: JS calls into the module as the Expo stand-in host loads it. */
@RunWith(RobolectricTestRunner::class)
class SafetyInviteModuleTest {
    private fun phone(apps: Set<String> = Phone.APPS) = Phone(apps, out = {})

    /**
     * args is a JSON array of invites, each with id, phone and body.
     */
    private fun Phone.invite(args: String) = call("SafetyInvite", "presentInvites", args)

    @Test
    fun pickContactResolvesThePickedRowOrWhyNot() {
        val phone = phone()
        phone.contact("Ann", "+1 212 555 0100")
        phone.contact("Bob", " ")
        val picked = phone.call("SafetyInvite", "pickContact")
        assertEquals(Intent.ACTION_PICK, phone.screens.last().intent.action)
        // While the picker is open, a second pickContact is refused and the first call stays
        // pending.
        assertEquals("SafetyInvite refused: picker_busy", phone.call("SafetyInvite", "pickContact").rejected)
        phone.pick("Ann")
        // phone keeps the number as stored in the book, e164 is the normalised form, and a contact
        // added without a label reads as Mobile.
        val contact = mapOf("displayName" to "Ann", "phone" to "+1 212 555 0100", "e164" to "+12125550100", "subtitle" to "Mobile")
        assertEquals(mapOf("outcome" to "picked", "contact" to contact), picked.resolved)
        val blank = phone.call("SafetyInvite", "pickContact")
        phone.pick("Bob")
        // A picked contact with a blank number resolves no_number rather than rejecting.
        assertEquals("no_number", (blank.resolved as Map<*, *>)["outcome"])
        val cancelled = phone.call("SafetyInvite", "pickContact")
        phone.cancel()
        assertEquals("cancelled", (cancelled.resolved as Map<*, *>)["outcome"])
        // An OK result without a row reads as a cancel.
        val empty = phone.call("SafetyInvite", "pickContact")
        phone.host.activityResult(ContactPick.REQUEST_CODE, Activity.RESULT_OK, Intent())
        assertEquals("cancelled", (empty.resolved as Map<*, *>)["outcome"])
    }

    @Test
    fun withoutAPickerAppThePickResolvesNoPicker() {
        val call = phone(Phone.APPS - "picker").call("SafetyInvite", "pickContact")
        // Without a picker app, the call resolves with no_picker and a null contact instead of
        // rejecting.
        assertEquals(mapOf("outcome" to "no_picker", "contact" to null), call.resolved)
    }

    @Test
    fun theContactsPermissionIsRequestedThenHeld() {
        val phone = phone()
        assertEquals(false, phone.call("SafetyInvite", "hasContactsPermission").value)
        // The first request opens the system permission screen and resolves "requested" without
        // waiting; once granted and back, a new request resolves "granted".
        assertEquals("requested", phone.call("SafetyInvite", "requestContactsPermission").resolved)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, phone.screens.last().intent.action)
        phone.grant(Manifest.permission.READ_CONTACTS)
        phone.back()
        assertEquals("granted", phone.call("SafetyInvite", "requestContactsPermission").resolved)
        assertEquals(true, phone.call("SafetyInvite", "hasContactsPermission").value)
    }

    @Test
    fun readContactsNeedsThePermissionThenListsOnePersonEachInBookOrder() {
        val phone = phone()
        phone.contact("Zed", "+1 212 555 0199", "work")
        phone.contact("Ann", "+1 212 555 0100")
        phone.contact("Ann", "+1 212 555 0101", "home")
        // Without READ_CONTACTS the call is rejected before anything is read.
        assertEquals("SafetyInvite refused: contacts_permission_denied", phone.call("SafetyInvite", "readContacts", "5").rejected)
        phone.grant(Manifest.permission.READ_CONTACTS)
        val rows = phone.call("SafetyInvite", "readContacts", "5").resolved as List<*>
        // Ann comes before Zed although Zed was added first, and she is listed once, with her
        // first number normalised; Zed's "work" label reads as Work.
        assertEquals(
            listOf(
                mapOf("id" to "2", "displayName" to "Ann", "phone" to "+12125550100", "subtitle" to "Mobile"),
                mapOf("id" to "1", "displayName" to "Zed", "phone" to "+12125550199", "subtitle" to "Work"),
            ),
            rows,
        )
    }

    @Test
    fun presentInvitesOpensOneComposerAfterTheLastLeftTheScreen() {
        val phone = phone()
        val call = phone.invite("""[{"id":"c1","phone":"+1 (212) 555-0100","body":"Hi"},{"id":"c2","phone":"2125550101","body":"Yo"}]""")
        // Only the first invite's composer is open, with the number normalised and the body in the
        // sms_body extra.
        assertEquals(1, phone.screens.size)
        assertEquals("smsto:+12125550100", phone.screens[0].intent.dataString)
        assertEquals("Hi", phone.screens[0].intent.getStringExtra("sms_body"))
        // A second batch is refused while the first one is still running.
        assertEquals("SafetyInvite refused: composer_busy", phone.invite("""[{"id":"c3","phone":"123","body":"x"}]""").rejected)
        // Its result and the app's return to the foreground move on once.
        phone.back()
        // The second number had no plus and is opened as its digits alone.
        assertEquals(listOf("smsto:2125550101"), phone.screens.map { it.intent.dataString })
        // The call stays pending until the last composer has closed.
        assertNull(call.resolved)
        phone.back()
        val presented = listOf(mapOf("id" to "c1", "outcome" to "presented"), mapOf("id" to "c2", "outcome" to "presented"))
        assertEquals(mapOf("presentedCount" to 2, "presentations" to presented), call.resolved)
    }

    @Test
    fun aBadInviteRejectsTheBatchBeforeAnyComposerOpens() {
        val phone = phone()
        val reasons = mapOf(
            """{"id":" ","phone":"123","body":"x"}""" to "missing_contact_id",
            """{"id":"a","phone":"123","body":""}""" to "empty_body",
            """{"id":"a","phone":"123;456","body":"x"}""" to InviteAddress.REASON_SEPARATOR,
        )
        for ((bad, reason) in reasons) {
            // Each bad invite follows a good one, yet the whole batch is rejected with that
            // invite's reason and no composer opens, as the screen count below confirms.
            assertEquals("SafetyInvite refused: $reason", phone.invite("""[{"id":"ok","phone":"123","body":"x"},$bad]""").rejected)
        }
        assertEquals(0, phone.screens.size)
    }

    @Test
    fun composerAvailableFollowsTheSmsApp() {
        // With no SMS app installed, composerAvailable returns false.
        assertEquals(false, phone(Phone.APPS - "sms").call("SafetyInvite", "composerAvailable").value)
    }

    @Test
    fun declaresPermissionReadsTheManifest() {
        val phone = phone()
        assertEquals(true, phone.call("SafetyInvite", "composerAvailable").value)
        // The permission name is passed as a JSON string, hence the escaped quotes.
        assertEquals(true, phone.call("SafetyInvite", "declaresPermission", "\"android.permission.READ_CONTACTS\"").value)
        assertEquals(false, phone.call("SafetyInvite", "declaresPermission", "\"android.permission.CAMERA\"").value)
    }
}
