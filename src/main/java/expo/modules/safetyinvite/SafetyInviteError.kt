package expo.modules.safetyinvite

import expo.modules.kotlin.exception.CodedException

/** Coded errors surfaced to JS as the rejection `code`. */
class SafetyInviteError(reason: String) : CodedException("SafetyInvite refused: $reason")
