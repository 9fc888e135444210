// Stand-in for the Expo modules runtime (expo-modules-core), which can't run here: the members
// this project's modules call. The host's part is standin.ExpoHost.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

/** The JS promise an async function settles, once. */
interface Promise {
    fun resolve(value: Any?)
    fun reject(exception: CodedException)
}
