// Stand-in phone for the start and the tests. Robolectric is the Android host; this adds what a
// phone and the Expo host do that Robolectric doesn't: a fresh app process with androidx.startup's
// provider created, a validated network, a started service run, the phone's own parts (Keystore,
// Contacts, the apps that answer the app's intents, a rear camera with a flash), and the user.
package standin

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.MediaStore
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.safetycore.SafetyCore
import expo.modules.safetyinvite.SafetyInviteModule
import expo.modules.safetyrespond.SafetyRespondModule
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers
import java.io.PrintStream
import java.security.Security
import java.time.Duration

class Phone(
    /** The apps on the phone that answer the app's intents. */
    apps: Set<String> = APPS,
    flash: Boolean = true,
    private val out: (String) -> Unit = ::println,
) {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var activity: Activity
    lateinit var host: ExpoHost

    /** The screens the app opened that are still up, the top last. */
    val screens = ArrayList<IntentForResult>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var logsSeen = 0
    private var clockAheadMs = 0L

    init {
        AndroidKeyStoreStandIn.keys.clear()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        // WorkManager's CONNECTED constraint waits for a validated network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // An intent no app answers fails as on a phone.
        shadowOf(app).checkActivities(true)
        apps.forEach(::install)
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash)
        ContactsStandIn.rows.clear()
        Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        launch()
    }

    /** The app starts in a new process, as at launch or after it died. */
    fun launch() {
        freshProcess()
        // Android creates the app's manifest providers at launch; Robolectric only on a query.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host = ExpoHost(app, { activity }) { module, event, body -> out("event $module.$event ${json(body)}") }
        host.load(SafetyRespondModule())
        host.load(SafetyInviteModule())
        pump()
    }

    private fun install(name: String) {
        val filter = IntentFilter().apply { addCategory(Intent.CATEGORY_DEFAULT) }
        when (name) {
            "dialer" -> filter.apply { addAction(Intent.ACTION_DIAL); addDataScheme("tel") }
            "sms" -> filter.apply { addAction(Intent.ACTION_SENDTO); addDataScheme("smsto") }
            "camera" -> filter.addAction(MediaStore.ACTION_IMAGE_CAPTURE)
            "maps" -> filter.apply { addAction(Intent.ACTION_VIEW); addDataScheme("geo") }
            "permissions" -> filter.addAction(PackageManager.ACTION_REQUEST_PERMISSIONS)
            "picker" -> filter.apply { addAction(Intent.ACTION_PICK); addDataType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE) }
        }
        // The system's permission dialog belongs to the package the platform names for it.
        val pkg = if (name == "permissions") app.packageManager.permissionControllerPackageName else "phone.$name"
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter)
    }

    /** `adb shell am broadcast -n <app>/<DEV receiver> ...`; returns the receiver's A4oDev line. */
    fun broadcast(vararg extras: Pair<String, Any>): JSONObject {
        val intent = Intent().setClassName(app, "expo.modules.safetycore.SafetyCoreDevReceiver")
        for ((key, value) in extras) {
            when (value) {
                is Long -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        val before = devLines().size
        app.sendBroadcast(intent)
        val deadline = System.currentTimeMillis() + 30_000
        while (devLines().size == before && System.currentTimeMillis() < deadline) sleep(10)
        return JSONObject(devLines().getOrNull(before)?.msg ?: error("the receiver did not answer"))
    }

    private fun devLines() = ShadowLog.getLogsForTag("A4oDev")

    /** A JS call; the returned [Call] is the promise an async function settles. */
    fun call(module: String, function: String, args: String = ""): Call {
        val call = Call("$module.$function", out)
        try {
            call.value = host.call(module, function, args, call)
            if (host.function(module, function)?.async == false) out("$module.$function -> ${json(call.value)}")
        } catch (e: Exception) {
            out("$module.$function threw ${e.message ?: e.javaClass.simpleName}")
        }
        pump()
        return call
    }

    fun grant(permission: String) = shadowOf(app).grantPermissions(permission)

    fun contact(name: String, number: String, type: String = "mobile") = ContactsStandIn.add(name, number, type)

    /** The phone's clock moves on by the longest interval asked; then the provider reports a fix. */
    fun fix(lat: Double, lon: Double, accuracy: Float? = null) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FIX_STEP_MS))
        clockAheadMs += FIX_STEP_MS
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis() + clockAheadMs
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            accuracy?.let { this.accuracy = it }
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        pump()
    }

    /** The user picks NAME's row on the contact picker on top. */
    fun pick(name: String) {
        val row = ContactsStandIn.rows.first { it.name == name }
        close(Activity.RESULT_OK, Intent().setData(ContactsStandIn.uri(row)))
    }

    fun cancel() = close(Activity.RESULT_CANCELED, null)

    /** The user leaves the screen on top; the app comes back to the foreground. */
    fun back() {
        close(Activity.RESULT_CANCELED, null)
        host.activityEntersForeground()
        pump()
    }

    private fun close(resultCode: Int, data: Intent?) {
        val screen = screens.removeLastOrNull() ?: error("no screen is open")
        out("closed ${screen.intent.action}")
        if (screen.requestCode >= 0) host.activityResult(screen.requestCode, resultCode, data)
        pump()
    }

    /** Time passes: WorkManager's jobs, the app's threads and delayed posts run. */
    fun sleep(ms: Long) {
        var left = ms
        do {
            val step = minOf(left, 10L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            pump()
            left -= step
        } while (left > 0)
    }

    /** Runs what is due on the main thread, then reports what it led to. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(started.component!!.className) as Class<out Service>
            val controller = services.getOrPut(type.name) { Robolectric.buildService(type, started).create() }
            controller.withIntent(started).startCommand(0, 1)
            shadowOf(controller.get()).lastForegroundNotification?.let { notification ->
                val extras = notification.extras
                out("notification ${extras.getString(Notification.EXTRA_TITLE)}: ${extras.getString(Notification.EXTRA_TEXT)}")
            }
        }
        while (true) {
            val stopped = shadowOf(app).nextStoppedService ?: break
            services.remove(stopped.component!!.className)?.destroy()
        }
        services.values.removeIf { controller -> shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() } }
        // Robolectric hands the screens opened since the last look back newest first.
        val opened = generateSequence { shadowOf(app).nextStartedActivityForResult }.toList().asReversed()
        for (screen in opened) {
            screens.add(screen)
            val extras = screen.intent.extras?.let { bundle -> bundle.keySet().associateWith { key -> bundle.get(key).let { (it as? Array<*>)?.contentToString() ?: it } } }
            out("screen ${screen.intent.action} ${screen.intent.data ?: screen.intent.type ?: ""} ${extras ?: ""}".trim())
        }
        val logs = ShadowLog.getLogs()
        for (log in logs.drop(logsSeen)) if (log.tag.startsWith("A4o")) out("log ${log.tag}: ${log.msg}")
        logsSeen = logs.size
        if (ShadowProcess.wasKilled(Process.myPid())) {
            // The app killed its own process; Android starts it again for its pending work.
            ShadowProcess.clearKilledProcesses()
            out("the app's process died; it starts again")
            launch()
        }
    }

    fun running(service: Class<out Service>) = services.containsKey(service.name)

    class Call(private val name: String, private val out: (String) -> Unit) : Promise {
        var value: Any? = null
        var resolved: Any? = null
        var rejected: String? = null

        override fun resolve(value: Any?) {
            resolved = value
            out("$name resolved ${json(value)}")
        }

        override fun reject(exception: CodedException) {
            rejected = exception.message
            out("$name rejected ${exception.message}")
        }
    }

    companion object {
        init {
            // Robolectric notes each broadcast's receivers on stderr; the phone prints its own lines.
            System.setErr(object : PrintStream(System.err, true) {
                override fun format(format: String, vararg args: Any?): PrintStream =
                    if (format.startsWith("Intent = ")) this else super.format(format, *args)
            })
        }

        /** The app's and its libraries' singletons start empty. */
        fun freshProcess() {
            for (field in listOf("store", "config", "queue")) ReflectionHelpers.setStaticField(SafetyCore::class.java, field, null)
            SafetyCore.crashAfterPressMs = null
            ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
            ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
            ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        }

        val APPS = setOf("dialer", "sms", "camera", "maps", "picker", "permissions")
        const val FIX_STEP_MS = 120_000L

        fun json(value: Any?): String = if (value is String) JSONObject.quote(value) else JSONObject.wrap(value)?.toString() ?: "null"
    }
}
