/*
 * Turns the fragment's argument Bundle into one immutable value through fromBundle, which reads
 * each property under a key spelled exactly like the property name. Whoever fills the bundle must
 * use those same key strings. A misspelled key is not an error; it silently takes the default.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.os.Bundle
import androidx.camera.core.CameraSelector
import androidx.navigation.NavArgs

/**
 * Arguments of TorvenorMLCameraFragment, read from its argument bundle. Missing keys take the
 * defaults: back camera, no liveness, no detections, no texts, flags off.
 */
data class TorvenorMLCameraFragmentArgs(
    val cameraSide: Int,
    val liveness: Boolean,
    val detectionNumber: Int,
    val description: String?,
    val preFaceDetectMessageOne: String?,
    val preFaceDetectMessageTwo: String?,
    val isSelfie: Boolean,
    val isbackRequired: Boolean,
    val isRetake: Boolean,
    val isFaceDetection: Boolean,
) : NavArgs {
    /**
     * Example: a bundle holding only "liveness" = true gives cameraSide LENS_FACING_BACK,
     * detectionNumber 0, every message null, and every other flag false.
     */
    companion object {
        /**
         * Lets Java callers write TorvenorMLCameraFragmentArgs.fromBundle(bundle) without going
         * through Companion.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = TorvenorMLCameraFragmentArgs(
            cameraSide = bundle.getInt("cameraSide", CameraSelector.LENS_FACING_BACK),
            liveness = bundle.getBoolean("liveness"),
            detectionNumber = bundle.getInt("detectionNumber"),
            description = bundle.getString("description"),
            preFaceDetectMessageOne = bundle.getString("preFaceDetectMessageOne"),
            preFaceDetectMessageTwo = bundle.getString("preFaceDetectMessageTwo"),
            isSelfie = bundle.getBoolean("isSelfie"),
            isbackRequired = bundle.getBoolean("isbackRequired"),
            isRetake = bundle.getBoolean("isRetake"),
            isFaceDetection = bundle.getBoolean("isFaceDetection"),
        )
    }
}
