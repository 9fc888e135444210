package expo.modules.safetycore

/**
 * Compile-time switch for the native gesture ladder modality.
 */
object WalkBuild {
    /**
     * A const is inlined into callers at compile time, so changing it needs them rebuilt.
     */
    const val ENABLED: Boolean = true
}
