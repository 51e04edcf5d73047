/*
 * Walks a document through the SDK's camera and crop screens. launch opens KycHostActivity on the
 * camera fragment with selfie off, useThis supplies a captured JPEG and presses Use this, and crop
 * runs CropImageActivity on the resulting intent and feeds its result back. With the back side
 * required the first crop only changes the prompt to Back Side; otherwise a cancel returns nothing
 * and a single crop is returned.
 */
package `in`.torvenor.sdk.kyc.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import `in`.torvenor.sdk.example.KycHostActivity
import `in`.torvenor.sdk.example.TestCameras
import `in`.torvenor.sdk.kyc.R
import `in`.torvenor.sdk.kyc.mlkit.TorvenorMLCameraFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentCropTest {
    private lateinit var host: KycHostActivity
    private lateinit var fragment: TorvenorMLCameraFragment

    @Test
    fun frontCropAsksForBackSideThenBackCropIsReturned() {
        launch(true)
        // Crops keep the 4 to 2.5 ratio across the full width: 1000 wide gives 1000 / 1.6 = 625
        // high, which fits within the photo's 700.
        crop(useThis(1000, 700), R.id.torvenor_crop_button, 1000, 625)
        assertNull(host.lastCapture)
        assertEquals("Back Side", view<TextView>(R.id.torvenor_txt_capture).text.toString())
        // 500 / 1.6 = 312.5, stored as 312 pixels; this second crop is what the host receives.
        val back = crop(useThis(500, 900), R.id.torvenor_crop_button, 500, 312)
        assertEquals(back, host.lastCapture!!.get("fileUri"))
    }

    @Test
    fun cancelledCropReturnsNothingAndSingleSideCropIsReturned() {
        launch(false)
        // No size given means a cancel is expected, and nothing reaches the host.
        crop(useThis(800, 600), R.id.torvenor_crop_cancel)
        assertNull(host.lastCapture)
        // 800 / 1.6 = 500 high, within the photo's 600.
        val front = crop(useThis(800, 600), R.id.torvenor_crop_button, 800, 500)
        assertEquals(front, host.lastCapture!!.get("fileUri"))
    }

    private fun launch(backRequired: Boolean) {
        TestCameras.install()
        val extras = bundleOf("isSelfie" to false, "isbackRequired" to backRequired)
        host = Robolectric.buildActivity(KycHostActivity::class.java, Intent().putExtras(extras)).setup().get()
        fragment = host.navHost.childFragmentManager.primaryNavigationFragment as TorvenorMLCameraFragment
        // CameraX starts on its own threads: wait until the fragment has built its camera helper.
        val helper = TorvenorMLCameraFragment::class.java.getDeclaredField("cameraXPreviewHelper").apply { isAccessible = true }
        // After 20 seconds the wait ends even if no helper has appeared.
        val deadline = System.currentTimeMillis() + 20_000
        while (helper.get(fragment) == null && System.currentTimeMillis() < deadline) {
            // Idling runs what the camera threads posted to the main looper, and the short sleep
            // lets them move on.
            idle()
            Thread.sleep(10)
        }
        idle()
    }

    /** A side captured as a real JPEG (the camera helper's callback), then Use this: the crop screen's intent. */
    private fun useThis(width: Int, height: Int): Intent {
        // Named by width, so the two sides in the back-side test get different files.
        val photo = File(host.cacheDir, "side$width.jpg")
        photo.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Calls the capture callback directly with the file, in place of a real shot.
        fragment.onImageCaptured(Uri.fromFile(photo))
        idle()
        view<View>(R.id.btn_use_this).performClick()
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(CropImageActivity::class.java.name, request.intent.component!!.className)
        // The crop screen is asked for a fixed 4 by 2.5 ratio.
        assertEquals(listOf(4f, 2.5f), listOf(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_X, CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_Y).map { request.intent.getFloatExtra(it, 0f) })
        assertEquals(true, request.intent.getBooleanExtra(CropImage.CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, false))
        return request.intent
    }

    /** Runs the crop screen on the intent, presses the button and hands its result back to the fragment. */
    private fun crop(intent: Intent, button: Int, vararg size: Int): Uri {
        val screen = Robolectric.buildActivity(CropImageActivity::class.java, intent).setup().get()
        screen.findViewById<View>(button).performClick()
        val result = shadowOf(screen)
        // An empty size list expects RESULT_CANCELED, any size RESULT_OK.
        assertEquals(if (size.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, result.resultCode)
        shadowOf(host).receiveResult(intent, result.resultCode, result.resultIntent)
        idle()
        val uri = CropImage.getActivityResult(result.resultIntent).uri
        if (size.isNotEmpty()) {
            // inJustDecodeBounds fills only outWidth and outHeight, without decoding pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            File(uri.path!!).inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
            assertEquals(size.toList(), listOf(bounds.outWidth, bounds.outHeight))
        }
        return uri
    }

    private fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

    private fun idle() = shadowOf(getMainLooper()).idle()
}
