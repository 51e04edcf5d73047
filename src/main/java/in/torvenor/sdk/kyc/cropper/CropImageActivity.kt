/*
 * Reads the source uri and crop options from the intent that CropImage.ActivityBuilder builds and
 * feeds them to CropImageView. It returns the cropped file's uri under CROP_IMAGE_EXTRA_RESULT,
 * where CropImage.getActivityResult reads it.
 */
package `in`.torvenor.sdk.kyc.cropper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat

import `in`.torvenor.sdk.kyc.R

import java.io.File

/**
 * The crop screen: shows the source image of the intent with the crop window. Crop writes the
 * cropped JPEG to the cache and finishes RESULT_OK with its uri; Cancel (or back) finishes
 * RESULT_CANCELED.
 */
class CropImageActivity : AppCompatActivity() {
    private lateinit var cropImageView: CropImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.torvenor_crop_image_activity)
        cropImageView = findViewById(R.id.torvenor_crop_image_view)

        val source = IntentCompat.getParcelableExtra(intent, CropImage.CROP_IMAGE_EXTRA_SOURCE, Uri::class.java)
        // An unreadable uri, a null stream or an undecodable image all end as a null bitmap.
        val bitmap = try {
            source?.let { contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
        } catch (e: Exception) {
            Log.e("Torvenor", "Crop source not readable: $source", e)
            null
        }
        // Nothing to crop: the caller gets a cancelled result.
        if (bitmap == null) {
            finishCancelled()
            // Returns so the view is never configured without an image.
            return
        }

        // The ratio is set before the bitmap, and setImageBitmap then centres the window at that
        // ratio.
        cropImageView.setAspectRatio(
            intent.getFloatExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_X, 1f),
            intent.getFloatExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_Y, 1f)
        )
        cropImageView.setFixedAspectRatio(intent.getBooleanExtra(CropImage.CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, false))
        // valueOf needs one of the enum's names, which ActivityBuilder sends as guidelines.name.
        cropImageView.guidelines = CropImageView.Guidelines.valueOf(
            intent.getStringExtra(CropImage.CROP_IMAGE_EXTRA_GUIDELINES) ?: CropImageView.Guidelines.ON_TOUCH.name
        )
        cropImageView.setImageBitmap(bitmap)

        findViewById<View>(R.id.torvenor_crop_button).setOnClickListener { crop() }
        findViewById<View>(R.id.torvenor_crop_cancel).setOnClickListener { finishCancelled() }
    }

    private fun crop() {
        // createTempFile gives each crop its own name in the cache, so repeated crops do not
        // overwrite one another.
        val file = File.createTempFile("torvenor_crop_", ".jpg", cacheDir)
        file.outputStream().use { cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result is a file: uri. It is set before finish so the launcher receives it.
        setResult(RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(file)))
        finish()
    }

    private fun finishCancelled() {
        setResult(RESULT_CANCELED)
        finish()
    }
}
