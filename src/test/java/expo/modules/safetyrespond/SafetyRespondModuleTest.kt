/*
 * Drives the SafetyRespond module on a standin Phone, calling its functions by name as JS would.
 * Each test then acts as the phone or user (permissions, location fixes, missing apps) and asserts
 * on the phone's printed lines, open screens, running services, camera torch and window
 * brightness. Every line the phone prints lands in lines, so event and notification checks are
 * string matches.
 */
package expo.modules.safetyrespond

import android.Manifest
import android.content.Intent
import android.hardware.camera2.CameraManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Phone

/** Each SafetyRespond job: JS calls into the module as the Expo stand-in host loads it. */
@RunWith(RobolectricTestRunner::class)
class SafetyRespondModuleTest {
    private val lines = ArrayList<String>()

    private fun phone(apps: Set<String> = Phone.APPS, flash: Boolean = true) = Phone(apps, flash) { lines.add(it) }

    /**
     * Gives the value host.call returned, which is the result only for sync functions; an async
     * function returns null and settles the Call instead.
     */
    private fun Phone.respond(function: String, args: String = "") = call("SafetyRespond", function, args).value

    /**
     * The trailing space keeps onFix from also matching onFixError lines.
     */
    private fun events(name: String) = lines.filter { it.startsWith("event SafetyRespond.$name ") }

    /**
     * Camera "0" is the one Phone registers, and it has a flash unless the phone is built with
     * flash = false.
     */
    private fun torch(phone: Phone) = shadowOf(phone.app.getSystemService(CameraManager::class.java)).getTorchMode("0")

    @Test
    fun liveLocationRunsInTheForegroundAndSendsEachFix() {
        val phone = phone()
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        phone.respond("startLiveLocation")
        assertTrue(phone.running(RespondLocationService::class.java))
        // Phone.pump prints a started service's foreground notification as "notification title:
        // text".
        assertTrue(lines.any { it.startsWith("notification You are responding") })
        // Phone.fix moves the clock on by 120 000 ms and then reports a GPS fix, which the
        // location stub passes on to its callbacks.
        phone.fix(52.37, 4.89, 6f)
        assertEquals(listOf(52.37, 4.89, 6.0), events("onFix").single().let { line ->
            org.json.JSONObject(line.substringAfter("onFix ")).let { listOf(it.getDouble("lat"), it.getDouble("lon"), it.getDouble("accuracyM")) }
        })
        phone.respond("stopLiveLocation")
        assertFalse(phone.running(RespondLocationService::class.java))
        // After stopping, a fix still reaches the platform but must not produce a second onFix.
        phone.fix(52.38, 4.9)
        assertEquals(1, events("onFix").size)
    }

    @Test
    fun withoutLocationPermissionLiveLocationReportsAnErrorAndStops() {
        val phone = phone()
        // No permission is granted, so the location stub's requestLocationUpdates throws
        // SecurityException.
        phone.respond("startLiveLocation")
        assertEquals(1, events("onFixError").size)
        assertFalse(phone.running(RespondLocationService::class.java))
    }

    @Test
    fun theBufferRecordsFixesUntilStoppedAndClears() {
        val phone = phone()
        assertEquals(false, phone.respond("startBuffer"))
        // Coarse permission is enough, because the location stub accepts either fine or coarse.
        phone.grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(true, phone.respond("startBuffer"))
        assertEquals(true, phone.respond("startBuffer"))
        phone.fix(1.0, 2.0, 5f)
        phone.fix(1.5, 2.5)
        phone.respond("stopBuffer")
        phone.fix(3.0, 4.0)
        assertEquals(2, phone.respond("bufferCount"))
        val json = JSONArray(phone.respond("bufferJson") as String)
        assertEquals(listOf(1.0, 1.5), (0 until json.length()).map { json.getJSONObject(it).getDouble("lat") })
        // Each Phone.fix sets the fix time 120 000 ms further ahead, so the later fix must carry
        // the larger at.
        assertTrue(json.getJSONObject(0).getLong("at") < json.getJSONObject(1).getLong("at"))
        phone.respond("clearBuffer")
        assertEquals(0, phone.respond("bufferCount"))
    }

    @Test
    fun theCameraOpensWithTheTorchOn() {
        val phone = phone()
        assertEquals(CameraTorch.CAMERA_AND_TORCH, phone.respond("openCameraWithTorch"))
        assertEquals("android.media.action.IMAGE_CAPTURE", phone.screens.last().intent.action)
        assertTrue(torch(phone))
    }

    @Test
    fun withoutAFlashTheCameraOpensAlone() {
        assertEquals(CameraTorch.CAMERA_NO_TORCH, phone(flash = false).respond("openCameraWithTorch"))
    }

    @Test
    fun withoutACameraAppItFailsAndTheTorchIsOffAgain() {
        // With no app answering IMAGE_CAPTURE, the checkActivities setting in Phone makes starting
        // the camera fail.
        val phone = phone(Phone.APPS - "camera")
        assertEquals(CameraTorch.CAMERA_FAILED, phone.respond("openCameraWithTorch"))
        assertFalse(torch(phone))
    }

    @Test
    fun directionsOpenTheMapsApp() {
        val phone = phone()
        // The arguments are the inside of a JSON array: latitude, longitude, label.
        assertEquals(true, phone.respond("openDirections", "52.37, 4.89, \"Dam Square\""))
        assertEquals(Intent.ACTION_VIEW, phone.screens.last().intent.action)
        // The space in the label is percent-encoded as %20.
        assertEquals("geo:52.37,4.89?q=52.37,4.89(Dam%20Square)", phone.screens.last().intent.dataString)
    }

    @Test
    fun withoutAMapsAppDirectionsAreFalse() {
        assertEquals(false, phone(Phone.APPS - "maps").respond("openDirections", "1, 2, \"x\""))
    }

    @Test
    fun brightnessDimsTheWindowAndComesBack() {
        val phone = phone()
        val before = phone.activity.window.attributes.screenBrightness
        assertEquals(true, phone.respond("setMinBrightness"))
        // A second dim must not overwrite the saved level, or restoreBrightness would bring back
        // 0.01.
        phone.respond("setMinBrightness")
        assertEquals(0.01f, phone.activity.window.attributes.screenBrightness)
        assertEquals(true, phone.respond("restoreBrightness"))
        assertEquals(before, phone.activity.window.attributes.screenBrightness)
    }

    @Test
    fun theCursorOnlyMovesForward() {
        val phone = phone()
        phone.respond("setCursor", "\"i1\", 5")
        // 3 is below the stored 5, so it is ignored.
        phone.respond("setCursor", "\"i1\", 3")
        assertEquals(5, phone.respond("getCursor", "\"i1\""))
        phone.respond("setCursor", "\"i1\", 7")
        assertEquals(7, phone.respond("getCursor", "\"i1\""))
        assertEquals(0, phone.respond("getCursor", "\"i2\""))
    }
}
