/*
 * For each of the two ids, builds fresh characteristics through Robolectric's shadow, fills in the
 * same fixed values apart from lens facing, and registers them with the application's
 * CameraManager.
 */
package `in`.torvenor.sdk.example

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata as CM
import android.util.Size
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** A back camera "0" and a front camera "1" in Robolectric's camera service, so CameraX binds. */
object TestCameras {
    fun install() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        listOf("0" to CM.LENS_FACING_BACK, "1" to CM.LENS_FACING_FRONT).forEach { (id, facing) ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
            shadow.set(CC.LENS_FACING, facing)
            // Apart from LENS_FACING, both cameras get identical values: 90 degree sensor
            // orientation, LIMITED hardware level, only the backward-compatible capability, a 640
            // by 480 active array and one AE, AF and AWB mode each.
            shadow.set(CC.SENSOR_ORIENTATION, 90)
            shadow.set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CM.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            shadow.set(CC.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CM.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            shadow.set(CC.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
            shadow.set(CC.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CM.CONTROL_AE_MODE_ON))
            shadow.set(CC.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CM.CONTROL_AF_MODE_OFF))
            shadow.set(CC.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CM.CONTROL_AWB_MODE_AUTO))
            // All three output formats below offer the single size 320 by 240.
            val size = Size(320, 240)
            shadow.set(CC.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, size).addOutputSize(0x22, size).addOutputSize(0x23, size).build())
            // Registered under id "0" or "1" with the CameraManager the application hands out.
            shadowOf(manager).addCamera(id, characteristics)
        }
    }
}
