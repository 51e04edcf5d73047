/*
 * Rebuilds the video screen's navigation arguments from a Bundle. fromBundle reads one key per
 * constructor parameter and passes the values in declaration order, so a new argument needs both a
 * key here and a parameter at the same position.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.os.Bundle
import androidx.camera.core.CameraSelector
import androidx.navigation.NavArgs

/** The arguments of TorvenorVideoFragment, under the names bundleData reads. */
class TorvenorVideoFragmentArgs(
    val cameraSide: Int,
    val detectionType: String?,
    val instructionMessage: String?,
    val otp: String?,
    val type: String?,
    val subInstruction: String?,
    val subType: String?,
    val otpTextMessage: String?,
    val otpAudioMessage: String?,
    val preFaceDetectMessageOne: String?,
    val preFaceDetectMessageTwo: String?,
    val videoLength: Int,
    val userInstructionList: Array<String>?
) : NavArgs {

    companion object {
        /**
         * Lets Java callers use TorvenorVideoFragmentArgs.fromBundle(bundle) as a static method.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): TorvenorVideoFragmentArgs {
            // A missing string or array key yields null. A missing cameraSide falls back to the
            // front lens, and a missing videoLength falls back to 10.
            return TorvenorVideoFragmentArgs(
                bundle.getInt("cameraSide", CameraSelector.LENS_FACING_FRONT),
                bundle.getString("detectionType"),
                bundle.getString("instructionMessage"),
                bundle.getString("otp"),
                bundle.getString("type"),
                bundle.getString("subInstruction"),
                bundle.getString("subType"),
                bundle.getString("otpTextMessage"),
                bundle.getString("otpAudioMessage"),
                bundle.getString("preFaceDetectMessageOne"),
                bundle.getString("preFaceDetectMessageTwo"),
                bundle.getInt("videoLength", 10),
                bundle.getStringArray("userInstructionList")
            )
        }
    }
}
