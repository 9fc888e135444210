package expo.modules.safetyinvite

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ContactsStandIn
import standin.Phone

@RunWith(RobolectricTestRunner::class)
class InviteRulesTest {
    @Test
    fun inviteAddressRefusesEachWayOneNumberCanGoWrongAndNormalisesTheRest() {
        // "( + )" is empty once brackets, spaces and plus are dropped, while a comma counts as a
        // separator rather than an illegal character. A plus that is not leading, a letter, or a
        // newline between digits is illegal, and only the outer whitespace is trimmed. "+12" is
        // too short and 21 digits too long. " +1 (234) 567-8 " keeps only its plus and digits,
        // giving "+12345678".
        val cases = mapOf(
            " \n" to InviteAddress.Result.Refused(InviteAddress.REASON_EMPTY),
            "( + )" to InviteAddress.Result.Refused(InviteAddress.REASON_EMPTY),
            "1,2" to InviteAddress.Result.Refused(InviteAddress.REASON_SEPARATOR),
            "12a4" to InviteAddress.Result.Refused(InviteAddress.REASON_ILLEGAL),
            "+1+23" to InviteAddress.Result.Refused(InviteAddress.REASON_ILLEGAL),
            "123\n456" to InviteAddress.Result.Refused(InviteAddress.REASON_ILLEGAL),
            "+12" to InviteAddress.Result.Refused(InviteAddress.REASON_TOO_SHORT),
            "1".repeat(21) to InviteAddress.Result.Refused(InviteAddress.REASON_TOO_LONG),
            " +1 (234) 567-8 " to InviteAddress.Result.Accepted("+12345678"),
        )
        for ((raw, verdict) in cases) assertEquals(raw, verdict, InviteAddress.accept(raw))
    }

    @Test
    fun contactBookGroupsPerPersonPrefersThePrimaryNumberSkipsBlanksAndStopsAtTheLimit() {
        val phone = Phone(out = {})
        ContactsStandIn.add("Ann", "+1 212 555 0100")
        ContactsStandIn.add("Ann", "  ")
        ContactsStandIn.add("Ann", "+1 212 555 0101", "home", primary = true)
        ContactsStandIn.add("Ann", "+1 212 555 0102", "work", primary = true)
        ContactsStandIn.add("Bea", "+1 212 555 0103", "Pager")
        ContactsStandIn.add("Cat", "+1 212 555 0104")
        ContactsStandIn.add("Dan", "")
        // At a limit of 2 only Ann and Bea are returned. Ann has two primary numbers and here the
        // first added is chosen, with "home" shown as "Home", and numberCount 3 counts her
        // non-blank numbers. Bea's label is passed through unchanged. Dan has only a blank number
        // and is left out even at a limit of 10, and a limit of 0 gives no rows.
        val rows = ContactBook.read(phone.app, 2)
        assertEquals(listOf("Ann", "Bea"), rows.map { it.displayName })
        assertEquals(listOf("+12125550101", "Home", 3), rows[0].let { listOf(it.phone, it.subtitle, it.numberCount) })
        assertEquals("Pager", rows[1].subtitle)
        assertEquals(listOf("Ann", "Bea", "Cat"), ContactBook.read(phone.app, 10).map { it.displayName })
        assertEquals(emptyList<ContactBook.Row>(), ContactBook.read(phone.app, 0))
    }

    @Test
    fun theComposerMovesOnOncePerComposeAndAbandonSettlesTheRest() {
        val phone = Phone(out = {})
        val composer = InviteComposer()
        val call = Phone.Call("run") {}
        // The first composer opens on start. Its result and the app's return to the foreground
        // count together as one step, so after pump only the second has opened.
        composer.start({ phone.activity }, listOf("a", "b", "c"), listOf("101", "102", "103"), listOf("x", "y", "z"), call)
        composer.handleResult(InviteComposer.REQUEST_CODE)
        composer.onActivityEntersForeground()
        phone.pump()
        assertEquals(listOf("smsto:101", "smsto:102"), phone.screens.map { it.intent.dataString })
        // abandon settles the call at once: two composers were presented and the third was never
        // reached.
        composer.abandon()
        val outcomes = (call.resolved as Map<*, *>)["presentations"] as List<*>
        assertEquals(listOf(PRESENT_PRESENTED, PRESENT_PRESENTED, PRESENT_NOT_REACHED), outcomes.map { (it as Map<*, *>)["outcome"] })
        // The run is over: a late result is not ours to act on, and a new run may start.
        assertEquals(true, composer.handleResult(InviteComposer.REQUEST_CODE))
        val mismatched = Phone.Call("mismatched") {}
        // Three names with two numbers are refused before any composer opens.
        composer.start({ phone.activity }, listOf("a"), listOf("101", "102"), listOf("x"), mismatched)
        assertEquals("SafetyInvite refused: mismatched_recipients", mismatched.rejected)
    }

    @Test
    fun withoutAnSmsAppEveryRecipientIsMarkedAndTheRunSettlesAtOnce() {
        // With no SMS app installed, the run resolves at once with no recipient presented and no
        // screen opened.
        val phone = Phone(Phone.APPS - "sms", out = {})
        val call = Phone.Call("run") {}
        InviteComposer().start({ phone.activity }, listOf("a", "b"), listOf("101", "102"), listOf("x", "y"), call)
        assertEquals(0, (call.resolved as Map<*, *>)["presentedCount"])
        assertEquals(emptyList<Intent>(), phone.screens.map { it.intent })
    }
}
