// Stand-in for the Expo modules runtime (expo-modules-core): the members this project calls.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** What the host gives a module: the app's context and its current activity. */
class AppContext internal constructor(
    val reactContext: Context?,
    private val activity: () -> Activity?,
    internal val emit: (String, Map<String, Any?>?) -> Unit,
) {
    val currentActivity: Activity?
        get() = activity()
}
