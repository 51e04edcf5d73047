/*
 * Builds the navigation action from the video screen to its preview, carrying the recorded uri
 * along with otp and type.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import `in`.torvenor.sdk.kyc.R

/** Where TorvenorVideoFragment leads: the preview of the recorded video. */
class TorvenorVideoFragmentDirections private constructor() {

    private class ActionVideoToVideoPreview(val uri: Uri, val otp: String?, val type: String?) : NavDirections {
        override val actionId: Int = R.id.action_video_to_video_preview
        /**
         * The keys uri, otp and type must match the preview destination's argument names; the
         * bundle is rebuilt on each read.
         */
        override val arguments: Bundle
            get() = bundleOf("uri" to uri, "otp" to otp, "type" to type)
    }

    companion object {
        fun actionVideoToVideoPreview(uri: Uri, otp: String?, type: String?): NavDirections =
            ActionVideoToVideoPreview(uri, otp, type)
    }
}
