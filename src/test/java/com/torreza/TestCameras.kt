/*
 * Registers a camera with Robolectric's shadow CameraManager, so code under test can find a camera
 * and read its flash capability. The characteristics start empty, and only FLASH_INFO_AVAILABLE is
 * set on them.
 */
package com.torreza

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager

/** Adds camera [id] to Robolectric's CameraManager, with a flash unit unless [flash] is false. */
fun addCamera(id: String = "0", flash: Boolean = true) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    Shadow.extract<ShadowCameraCharacteristics>(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
    val cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
    Shadow.extract<ShadowCameraManager>(cameras).addCamera(id, characteristics)
}
