// Stand-in for the Expo modules runtime (expo-modules-core): the members this project calls.
package expo.modules.kotlin.functions

/** Where the host runs an async function. */
enum class Queues { MAIN, DEFAULT }
