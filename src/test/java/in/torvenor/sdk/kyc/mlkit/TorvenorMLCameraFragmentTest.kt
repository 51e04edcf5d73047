/*
 * Tests the SDK's ML Kit camera fragment under Robolectric with the TestCameras devices;
 * FaceDetection's facesInFrontOfLens and moduleFailure decide what detection yields. launch starts
 * KycHostActivity with front-camera selfie face detection plus any extra arguments, then waits for
 * the camera helper. frame pushes one synthetic image through the helper's processor with chosen
 * faces, and jpeg writes a photo to hand to the capture callback. The tests cover the capture
 * button following the face, close and camera failure, liveness prompts with auto-capture, module
 * failure and compression.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ForwardingImageProxy
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.imagecapture.RgbaImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.os.bundleOf
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import `in`.torvenor.sdk.example.KycHostActivity
import `in`.torvenor.sdk.example.TestCameras
import `in`.torvenor.sdk.kyc.R
import `in`.torvenor.sdk.kyc.compressor.TorvenorCompressor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TorvenorMLCameraFragmentTest {
    /**
     * A face box that counts as inside the selfie mask in these tests; the box from 500 to 900
     * used later does not.
     */
    private val inside = Rect(150, 200, 450, 600)
    private lateinit var host: KycHostActivity
    private lateinit var fragment: TorvenorMLCameraFragment

    @Before
    fun setUp() {
        TestCameras.install()
        // Reset before each test, since one test sets it.
        FaceDetection.moduleFailure = null
    }

    @Test
    fun selfieFaceInsideMaskEnablesCaptureAndUseThisReturnsIt() {
        launch()
        val helper = fragment.field("cameraXPreviewHelper") as TorvenorCameraXHelper
        // The helper must have bound preview, analysis and capture use cases to its camera
        // provider.
        listOf("previewUseCase", "analysisUseCase", "imageCapture").forEach {
            assertTrue(it, helper.cameraProvider!!.isBound(helper.field(it) as UseCase))
        }
        val capture = view<View>(R.id.capture_button)
        assertNotEquals(View.VISIBLE, capture.visibility)
        // A face inside the mask makes the capture button usable, and the frame's image must be
        // closed after processing.
        assertTrue("frame closed", frame(Face(inside)))
        assertTrue(capture.isEnabled && capture.visibility == View.VISIBLE)
        assertEquals("Capture Selfie", view<TextView>(R.id.torvenor_txt_capture).text)
        // Moving the face out of the mask hides the button again.
        frame(Face(Rect(500, 200, 900, 600)))
        assertNotEquals(View.VISIBLE, capture.visibility)

        val uri = Uri.fromFile(jpeg(64, 48))
        // Handing a photo to the capture callback shows the retake bar with Retake and Use this;
        // Use this returns that same Uri.
        fragment.onImageCaptured(uri)
        idle()
        assertEquals(View.VISIBLE, view<View>(R.id.lnr_retake_layout).visibility)
        assertEquals("Retake", view<TextView>(R.id.btn_retake).text.toString())
        view<TextView>(R.id.btn_use_this).apply { assertEquals("Use this", text.toString()) }.performClick()
        idle()
        assertEquals(uri, host.lastCapture!!.get("fileUri"))
    }

    @Test
    fun closeAndCameraFailureReturnNullAndUnknownDetectionBindsNoAnalysis() {
        launch()
        view<View>(R.id.torvenor_close_screen).performClick()
        idle()
        // Closing returns a bundle whose fileUri key is present but null, which differs from no
        // result at all.
        assertTrue(host.lastCapture!!.containsKey("fileUri") && host.lastCapture!!.get("fileUri") == null)

        val bound = mutableListOf<String>()
        // A helper built directly with detection type Text binds only the preview: the listener is
        // never asked to bind analysis.
        TorvenorCameraXHelper.Builder().withContext(host).setCameraId(CameraSelector.LENS_FACING_FRONT)
            .setOverlay(GraphicOverlay(host, null)).setPreview(PreviewView(host)).setDetectionType("Text")
            .setCameraProvider(ProcessCameraProvider.getInstance(host).get())
            .setCameraListener(object : TorvenorCameraXHelper.CameraListener {
                override fun bindToLifecyclePreview(cameraProvider: ProcessCameraProvider, cameraSelector: CameraSelector, preview: Preview) {
                    bound += "preview"
                }
                override fun bindToLifecycleAnalysis(cameraProvider: ProcessCameraProvider, cameraSelector: CameraSelector, imageCapture: ImageCapture, analysis: ImageAnalysis) {
                    bound += "analysis"
                }
                override fun onImageCaptured(uri: Uri) {}
                override fun onCameraError(error: String?) {}
            }).build().startCamera()
        assertEquals(listOf("preview"), bound)

        // Neither installed camera faces externally, so the fragment shows a toast and returns a
        // null fileUri.
        launch("cameraSide" to CameraSelector.LENS_FACING_EXTERNAL)
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertTrue(host.lastCapture!!.containsKey("fileUri") && host.lastCapture!!.get("fileUri") == null)
    }

    @Test
    fun livenessPromptsTwoActionsInOrderThenAutoCapturesOnceAndUseThisReturnsTheSelfie() {
        launch("liveness" to true, "detectionNumber" to 2)
        val order = listOf("Blink your eyes", "Smile please", "Look over right shoulder", "Look up side", "Look down Side", "Look left Side")
        // Each entry here answers the prompt at the same index of order.
        val clearing = listOf(Face(inside, 0f, 20f, 0.1f, 0.1f, 0.1f), Face(inside, 0f, 20f, 0.9f, 1f, 1f),
            Face(inside, 0f, -30f), Face(inside, 20f, 0f), Face(inside, -20f, 0f), Face(inside, 0f, 30f))
        val prompts = mutableListOf<String>()
        // Six rounds: each sends a frame, lets 1.5 seconds of main-looper time pass for the next
        // prompt, and answers a prompt it sees for the first time with the matching clearing face.
        repeat(order.size) {
            frame(Face(inside, 0f, 20f, 0.1f, 1f, 1f))
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500))
            val prompt = view<TextView>(R.id.torvenor_txt_message).text.toString()
            if (prompt in order && prompt !in prompts) {
                prompts += prompt
                frame(clearing[order.indexOf(prompt)])
            }
        }
        // With detectionNumber 2 exactly two prompts must appear, and in list order.
        assertEquals(2, prompts.size)
        assertEquals(prompts.sortedBy { order.indexOf(it) }, prompts)

        // Two frames after the actions leave exactly one file in cacheDir/torvenor, so the
        // automatic capture fires only once.
        repeat(2) { frame(Face(inside, 0f, 0f, 0.1f, 1f, 1f)) }
        assertEquals(1, File(host.cacheDir, "torvenor").list()!!.size)
        fragment.onImageCaptured(Uri.fromFile(jpeg(64, 48)))
        idle()
        // In this flow the retake bar stays hidden after the captured photo.
        assertEquals(View.GONE, view<View>(R.id.lnr_retake_layout).visibility)

        // A face inside the mask then enables manual capture, and Use this returns that later
        // photo.
        frame(Face(inside))
        assertTrue(view<View>(R.id.capture_button).isEnabled)
        val uri = Uri.fromFile(jpeg(48, 64))
        fragment.onImageCaptured(uri)
        view<View>(R.id.btn_use_this).performClick()
        idle()
        assertEquals(uri, host.lastCapture!!.get("fileUri"))
    }

    @Test
    fun faceModuleFailureEnablesManualCapture() {
        launch("liveness" to true, "detectionNumber" to 2)
        // Set after launch, so it affects the frames sent from here on.
        FaceDetection.moduleFailure = MlKitException("Face module not available", MlKitException.UNAVAILABLE)
        assertTrue("frame closed", frame(Face(inside)))
        assertTrue(view<View>(R.id.capture_button).run { isEnabled && visibility == View.VISIBLE })
    }

    @Test
    fun compressorMakesSmallerJpeg() {
        // Seeded random opaque pixels give a JPEG that shrinks little under compression, so the
        // smaller output can be measured.
        val source = jpeg(2000, 1500)
        val compressed = TorvenorCompressor(getApplication()).compressToFile(source)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        compressed.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        assertEquals("image/jpeg", bounds.outMimeType)
        assertTrue(bounds.outWidth < 2000 && compressed.length() < source.length())
    }

    private fun launch(vararg args: Pair<String, Any>) {
        // bundleOf puts the pairs in order, so a pair in args replaces the default of the same
        // key, as cameraSide does in the camera-failure test.
        val extras = bundleOf("cameraSide" to CameraSelector.LENS_FACING_FRONT, "isSelfie" to true, "isFaceDetection" to true, *args)
        host = Robolectric.buildActivity(KycHostActivity::class.java, Intent().putExtras(extras)).setup().get()
        fragment = host.navHost.childFragmentManager.primaryNavigationFragment as TorvenorMLCameraFragment
        // CameraX starts on its own threads: wait until its provider reached the fragment.
        val deadline = System.currentTimeMillis() + 60_000
        while (fragment.field("cameraXPreviewHelper") == null && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
        idle()
    }

    /** Hands one camera frame to the helper's face processor; answers whether the frame was closed. */
    private fun frame(vararg faces: Face): Boolean {
        // The detector will see exactly these faces for this frame.
        FaceDetection.facesInFrontOfLens.apply { clear(); addAll(faces) }
        var closed = false
        // A 48 by 64 RGBA image at 4 bytes per pixel, so the buffer holds 48 * 64 * 4 = 12288
        // bytes.
        val rgba = RgbaImageProxy(ByteBuffer.allocateDirect(48 * 64 * 4), 4, 48, 64, Rect(0, 0, 48, 64), 0, Matrix(), 0)
        val image = object : ForwardingImageProxy(rgba) {
            // toBitmap gives a blank bitmap of the same size rather than converting the buffer.
            override fun toBitmap() = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888)
        }.apply { addOnImageCloseListener { closed = true } }
        val helper = fragment.field("cameraXPreviewHelper")!!
        (helper.field("imageProcessor") as VisionImageProcessor).processImageProxy(image, view(R.id.graphic_overlay))
        // Runs the main-looper work the processor posted before closed is read.
        idle()
        return closed
    }

    private fun jpeg(width: Int, height: Int): File {
        val random = Random(7)
        // OR with 0xFF000000 sets alpha to full, so every pixel is opaque; seed 7 gives the same
        // image on each run.
        val pixels = IntArray(width * height) { random.nextInt() or 0xFF000000.toInt() }
        // Named by width, so calls with the same width overwrite one another's file.
        return File(getApplication().cacheDir, "photo$width.jpg").apply {
            outputStream().use { Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }
    }

    private fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Reads a private field declared in this object's own class by reflection; getDeclaredField
     * does not look in superclasses.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
}
