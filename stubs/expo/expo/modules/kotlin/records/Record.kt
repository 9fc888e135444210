// Stand-in for the Expo modules runtime (expo-modules-core): the members this project calls.
package expo.modules.kotlin.records

/** A JS object converted to a class; its [Field]s are filled by name. */
interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
