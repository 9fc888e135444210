package expo.modules.safetycore

// What ONE delivery attempt concluded.
enum class SendOutcome { OK, RETRY, DEAD }
