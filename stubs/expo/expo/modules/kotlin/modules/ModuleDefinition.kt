// Stand-in for the Expo modules runtime (expo-modules-core): the definition DSL this project's
// modules use, recorded for the host (standin.ExpoHost) to run.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType
import kotlin.reflect.typeOf

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).data

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** A function JS can call: its declared parameter types and its body over converted arguments. */
class FunctionComponent(
    val name: String,
    val parameterTypes: List<KType>,
    val body: (Array<Any?>) -> Any?,
) {
    /** An async function settles a promise; the host runs it on its [queue]. */
    var async = false

    var queue: Queues = Queues.DEFAULT
        private set

    fun runOnQueue(queue: Queues): FunctionComponent = apply { this.queue = queue }
}

class ModuleDefinitionData {
    var name: String = ""
    val events = ArrayList<String>()
    val functions = LinkedHashMap<String, FunctionComponent>()
    var onCreate: (() -> Unit)? = null
    var onDestroy: (() -> Unit)? = null
    var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
    var onActivityEntersForeground: (() -> Unit)? = null
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    val data = ModuleDefinitionData()

    fun Name(name: String) { data.name = name }
    fun Events(vararg names: String) { data.events.addAll(names) }
    fun OnCreate(body: () -> Unit) { data.onCreate = body }
    fun OnDestroy(body: () -> Unit) { data.onDestroy = body }
    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { data.onActivityResult = body }
    fun OnActivityEntersForeground(body: () -> Unit) { data.onActivityEntersForeground = body }

    fun add(name: String, types: List<KType>, body: (Array<Any?>) -> Any?) =
        FunctionComponent(name, types, body).also { data.functions[name] = it }

    // The calls that take parameters are member extensions: a member is tried first, so a lambda
    // that declares no parameters picks the one above instead of being ambiguous.
    inline fun <reified R> Function(name: String, crossinline body: () -> R) =
        add(name, emptyList()) { body() }

    inline fun <reified R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
        add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

    inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) =
        add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

    inline fun <reified R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.Function(
        name: String,
        crossinline body: (P0, P1, P2) -> R,
    ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
        body(it[0] as P0, it[1] as P1, it[2] as P2)
    }

    inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
        Function(name, body).apply { async = true }

    inline fun <reified R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
        Function<R, P0>(name) { body(it) }.apply { async = true }

    inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
        Function<R, P0, P1>(name) { p0, p1 -> body(p0, p1) }.apply { async = true }

    inline fun <reified R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2) -> R,
    ) = Function<R, P0, P1, P2>(name) { p0, p1, p2 -> body(p0, p1, p2) }.apply { async = true }
}
