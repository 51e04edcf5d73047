package `in`.torvenor.sdk.kyc.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.IntentCompat
import androidx.fragment.app.Fragment

/**
 * Entry point of the SDK's cropper: builds the intent of the crop screen and reads its result.
 */
object CropImage {
    const val CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE"
    const val CROP_IMAGE_EXTRA_ASPECT_RATIO_X = "CROP_IMAGE_EXTRA_ASPECT_RATIO_X"
    const val CROP_IMAGE_EXTRA_ASPECT_RATIO_Y = "CROP_IMAGE_EXTRA_ASPECT_RATIO_Y"
    const val CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO"
    const val CROP_IMAGE_EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES"
    const val CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"

    fun activity(uri: Uri) = ActivityBuilder(uri)

    /**
     * Reads the crop screen's answer. A result without data (a null intent, a cancelled crop)
     * gives Uri.EMPTY.
     */
    fun getActivityResult(data: Intent?) = ActivityResult(
        data?.let { IntentCompat.getParcelableExtra(it, CROP_IMAGE_EXTRA_RESULT, Uri::class.java) } ?: Uri.EMPTY
    )

    /** The cropped image: a JPEG file in the app's cache. */
    class ActivityResult(val uri: Uri)

    class ActivityBuilder(private val source: Uri) {
        private var aspectRatioX = 1f
        private var aspectRatioY = 1f
        private var fixAspectRatio = false
        private var guidelines = CropImageView.Guidelines.ON_TOUCH

        fun setAspectRatio(aspectRatioX: Float, aspectRatioY: Float): ActivityBuilder {
            this.aspectRatioX = aspectRatioX
            this.aspectRatioY = aspectRatioY
            return this
        }

        fun setFixAspectRatio(fixAspectRatio: Boolean): ActivityBuilder {
            this.fixAspectRatio = fixAspectRatio
            return this
        }

        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder {
            this.guidelines = guidelines
            return this
        }

        /**
         * Opens the crop screen through the caller's launcher, which receives its result. The
         * fragment that registered the launcher is accepted for the caller's signature; the
         * intent is built on the activity.
         */
        @Suppress("UNUSED_PARAMETER")
        fun start(launcher: ActivityResultLauncher<Intent>, activity: Activity, fragment: Fragment) {
            launcher.launch(
                Intent(activity, CropImageActivity::class.java)
                    .putExtra(CROP_IMAGE_EXTRA_SOURCE, source)
                    .putExtra(CROP_IMAGE_EXTRA_ASPECT_RATIO_X, aspectRatioX)
                    .putExtra(CROP_IMAGE_EXTRA_ASPECT_RATIO_Y, aspectRatioY)
                    .putExtra(CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, fixAspectRatio)
                    .putExtra(CROP_IMAGE_EXTRA_GUIDELINES, guidelines.name)
            )
        }
    }
}
