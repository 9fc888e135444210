package expo.modules.safetycore

import expo.modules.kotlin.exception.CodedException

// Typed error for the JS boundary.
class SafetyCoreError(reason: String) : CodedException("SafetyCore refused: $reason")
