// Stand-in for the Expo modules runtime (expo-modules-core): the members this project calls.
package expo.modules.kotlin.exception

/** An error that reaches JS as a promise rejection or a thrown error. */
open class CodedException(message: String?) : Exception(message)
