// Stand-in for the host side of the Expo modules runtime, which can't run here: loads a module
// with its app context, runs its definition and lifecycle, calls its functions by name with JSON
// arguments, and delivers activity results and the activity entering the foreground.
package standin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KClass
import kotlin.reflect.KType

class ExpoHost(
    private val context: Context,
    /** The activity in the foreground, or null. */
    private val activity: () -> Activity?,
    /** Each event a module sends: module name, event name, body. */
    private val onEvent: (String, String, Map<String, Any?>?) -> Unit,
) {
    private val definitions = LinkedHashMap<String, ModuleDefinitionData>()

    fun load(module: Module): String {
        var name = ""
        module.appContext = AppContext(context, activity) { event, body -> onEvent(name, event, body) }
        val definition = module.definition()
        name = definition.name
        definitions[name] = definition
        definition.onCreate?.invoke()
        return name
    }

    fun destroy() {
        definitions.values.forEach { it.onDestroy?.invoke() }
        definitions.clear()
    }

    fun function(module: String, name: String) = definitions[module]?.functions?.get(name)

    /**
     * Calls [module].[function] with [argsJson], the arguments as inside a JSON array. A sync
     * function's value is returned; an async one settles [promise] (a Promise parameter is handed
     * it, the other parameters take the arguments in order).
     */
    fun call(module: String, function: String, argsJson: String, promise: Promise): Any? {
        val component = function(module, function) ?: throw IllegalArgumentException("no function $module.$function")
        val json = JSONArray("[$argsJson]")
        var next = 0
        val args = component.parameterTypes.map { type ->
            if (type.classifier == Promise::class) promise else convert(json.opt(next++), type)
        }.toTypedArray()
        if (!component.async) return component.body(args)
        val run = Runnable {
            try {
                val value = component.body(args)
                if (component.parameterTypes.none { it.classifier == Promise::class }) promise.resolve(value)
            } catch (e: CodedException) {
                promise.reject(e)
            } catch (e: Exception) {
                promise.reject(CodedException(e.message ?: e.javaClass.simpleName))
            }
        }
        val main = Looper.getMainLooper()
        if (component.queue == Queues.MAIN && Looper.myLooper() != main) Handler(main).post(run) else run.run()
        return null
    }

    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val sender = activity() ?: return
        val payload = OnActivityResultPayload(requestCode, resultCode, data)
        definitions.values.forEach { it.onActivityResult?.invoke(sender, payload) }
    }

    fun activityEntersForeground() {
        definitions.values.forEach { it.onActivityEntersForeground?.invoke() }
    }

    private fun convert(value: Any?, type: KType): Any? {
        val cls = (type.classifier as KClass<*>).java
        if (value is JSONArray) return List(value.length()) { convert(value.get(it), type.arguments[0].type!!) }
        if (value is JSONObject && Record::class.java.isAssignableFrom(cls)) {
            val record = cls.getDeclaredConstructor().newInstance()
            for (field in cls.declaredFields) {
                if (!field.isAnnotationPresent(Field::class.java) || !value.has(field.name)) continue
                field.isAccessible = true
                field.set(record, scalar(value.get(field.name), field.type))
            }
            return record
        }
        return scalar(value, cls)
    }

    private fun scalar(value: Any?, cls: Class<*>): Any? = when {
        value == null || value == JSONObject.NULL -> null
        cls == Int::class.java || cls == Int::class.javaObjectType -> (value as Number).toInt()
        cls == Double::class.java || cls == Double::class.javaObjectType -> (value as Number).toDouble()
        cls == String::class.java -> value as String
        cls == Boolean::class.java || cls == Boolean::class.javaObjectType -> value as Boolean
        else -> value
    }
}
