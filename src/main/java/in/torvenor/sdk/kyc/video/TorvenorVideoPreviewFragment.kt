package `in`.torvenor.sdk.kyc.video

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.VideoView
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.findNavController
import `in`.torvenor.sdk.kyc.R

/**
 * Plays the recorded video ("uri" argument). Retake and Use this answer "video_preview" with the
 * fileUri and whether to retake, then go back to the recording screen.
 */
class TorvenorVideoPreviewFragment : Fragment(R.layout.torvenor_video_preview_layout) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val uri = BundleCompat.getParcelable(requireArguments(), "uri", Uri::class.java)
        view.findViewById<VideoView>(R.id.torvenor_video_view).apply {
            setVideoURI(uri)
            start()
        }
        view.findViewById<View>(R.id.torvenor_video_retake).setOnClickListener { answer(uri, true) }
        view.findViewById<View>(R.id.torvenor_video_use_this).setOnClickListener { answer(uri, false) }
    }

    private fun answer(uri: Uri?, retake: Boolean) {
        setFragmentResult("video_preview", bundleOf("fileUri" to uri, "retake" to retake))
        findNavController().popBackStack()
    }
}
