// Stand-in for the Expo modules runtime (expo-modules-core): the members this project calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

/** A native module: the host gives it its [appContext], then reads its [definition]. */
abstract class Module {
    lateinit var appContext: AppContext
        internal set

    abstract fun definition(): ModuleDefinitionData

    /** Sends an event to JS listeners. */
    fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(name, body)
}
