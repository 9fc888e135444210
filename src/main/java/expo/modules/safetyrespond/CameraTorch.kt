package expo.modules.safetyrespond

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.provider.MediaStore

/**
 * Opens the camera in photo-capture mode AND turns on the LED torch as
 * a simultaneous lighting source, so a responder can photograph a scene in
 * the dark without juggling an app and a flashlight.
 */
object CameraTorch {
  const val CAMERA_AND_TORCH = "camera_and_torch"
  const val CAMERA_NO_TORCH = "camera_no_torch"
  const val CAMERA_FAILED = "camera_failed"

  /**
   * The torch goes on first. Every failure path turns it off again, so a failed attempt never
   * leaves the LED lit.
   */
  fun attempt(context: Context): String {
    val torchOn = tryTorchOn(context)

    // NEW_TASK allows starting the activity from a non-Activity context.
    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val resolved = cameraIntent.resolveActivity(context.packageManager)
    // Null means no installed app handles image capture.
    if (resolved == null) {
      if (torchOn) tryTorchOff(context)
      return CAMERA_FAILED
    }
    return try {
      context.startActivity(cameraIntent)
      if (torchOn) CAMERA_AND_TORCH else CAMERA_NO_TORCH
    } catch (e: Exception) {
      if (torchOn) tryTorchOff(context)
      CAMERA_FAILED
    }
  }

  private fun tryTorchOn(context: Context): Boolean {
    // With no flash feature, report no torch without querying the cameras.
    if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) return false
    return try {
      val mgr = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
      // First camera that reports a flash unit.
      val rearId = mgr.cameraIdList.firstOrNull { id ->
        mgr.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
      } ?: return false
      mgr.setTorchMode(rearId, true)
      true
    } catch (_: Exception) {
      false
    }
  }

  private fun tryTorchOff(context: Context) {
    try {
      val mgr = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
      // Switches off every flash-capable camera, not only the one that was lit.
      for (id in mgr.cameraIdList) {
        if (mgr.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
          mgr.setTorchMode(id, false)
        }
      }
    } catch (_: Exception) {}
  }
}
