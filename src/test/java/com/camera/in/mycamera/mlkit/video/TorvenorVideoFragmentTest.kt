/*
 * Robolectric tests that drive the video recording fragment inside a host activity. launch puts
 * the fragment arguments in the intent and waits until CameraX has handed the fragment its
 * analysis use case. frame then feeds a synthetic frame straight into that analyzer, with a chosen
 * set of faces in front of the lens. The flow checked is: a face shows the record button,
 * recording runs until the 3 s videoLength, navigation moves to the preview, and the preview's
 * buttons answer the host, which keeps the result in lastCapture along with any permission checks
 * and video errors.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ForwardingImageProxy
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.imagecapture.RgbaImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.os.bundleOf
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import `in`.torvenor.sdk.example.KycHostActivity
import `in`.torvenor.sdk.example.TestCameras
import `in`.torvenor.sdk.kyc.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TorvenorVideoFragmentTest {
    private lateinit var host: KycHostActivity
    private lateinit var fragment: TorvenorVideoFragment
    /**
     * One face with a 30 by 40 px bounding box; the tests rely only on a face being present.
     */
    private val face = Face(Rect(10, 10, 40, 50))

    @Before
    fun setUp() {
        // Runs before every test, ahead of any launch.
        TestCameras.install()
    }

    @Test
    fun otpTextFirstFaceShowsRecordAndRecordingStopsAtVideoLengthIntoPreviewUseThis() {
        grantAndLaunch("type" to "otp_text", "otp" to "4821", "otpTextMessage" to "Read this OTP aloud")
        // The video capture use case must be bound to the camera provider before recording can
        // start.
        assertTrue(ProcessCameraProvider.getInstance(host).get().isBound(fragment.videoCapture!!))
        assertEquals(View.VISIBLE, view<TextView>(R.id.txt_otp_torvenor).visibility)
        assertEquals("4821", text(R.id.txt_otp_torvenor))
        assertEquals("Read this OTP aloud", text(R.id.txt_call_otp))
        // A frame with no faces keeps the record button hidden.
        frame()
        assertEquals(View.GONE, view<View>(R.id.fabRecordVideo).visibility)
        frame(face)
        assertEquals(View.VISIBLE, view<View>(R.id.fabRecordVideo).visibility)
        // The two instructions "a" and "b" passed by launch appear as one bulleted line each.
        assertEquals("* a\n* b", text(R.id.torvenor_txt_user_instruction))
        val uri = recordUntilPreview()
        preview().requireView().findViewById<View>(R.id.torvenor_video_use_this).performClick()
        idle()
        assertEquals(uri, host.lastCapture!!.get("fileUri"))
        // The default of true makes this pass only if "retake" was actually written as false.
        assertEquals(false, host.lastCapture!!.getBoolean("retake", true))
        assertTrue(host.permissionChecks.isEmpty() && host.videoErrors.isEmpty())
    }

    @Test
    fun otpNoneHidesOtpAndPreviewRetakeAnswersRetake() {
        // otp_none hides both OTP views even though an OTP value is passed.
        grantAndLaunch("type" to "otp_none", "otp" to "4821")
        assertEquals(View.GONE, view<View>(R.id.txt_otp_torvenor).visibility)
        assertEquals(View.GONE, view<View>(R.id.txt_call_otp).visibility)
        frame(face)
        val uri = recordUntilPreview()
        preview().requireView().findViewById<View>(R.id.torvenor_video_retake).performClick()
        idle()
        assertEquals(uri, host.lastCapture!!.get("fileUri"))
        // The default of false makes this pass only if "retake" was written as true.
        assertEquals(true, host.lastCapture!!.getBoolean("retake"))
    }

    @Test
    fun stopPressedTwiceWithinThreeSecondsStopsWithoutPreview() {
        grantAndLaunch("type" to "otp_text")
        frame(face)
        view<View>(R.id.fabRecordVideo).performClick()
        val stop = view<View>(R.id.fabstopVideo)
        // The first stop press only warns and keeps recording.
        stop.performClick()
        assertEquals("Click again to restart recording", text(R.id.torvenor_txt_toast))
        idle(2000)
        // A second press 2 s later, inside the 3 s window, stops recording without opening the
        // preview.
        stop.performClick()
        idle()
        assertEquals(View.GONE, view<View>(R.id.chronometer).visibility)
        assertTrue(view<View>(R.id.fabRecordVideo).isEnabled)
        // Three seconds later the warning toast has hidden itself, and no result has been
        // returned.
        idle(3000)
        assertEquals(View.GONE, view<View>(R.id.torvenor_toast_layout).visibility)
        assertEquals(R.id.torvenorVideoFragment, destination())
        assertNull(host.lastCapture)
    }

    @Test
    fun missingPermissionAndUnboundCameraAreReportedToTheListener() {
        // Without a grant, and with an external lens that these cameras don't bind, both failures
        // reach the host's listener.
        launch("type" to "otp_text", "cameraSide" to CameraSelector.LENS_FACING_EXTERNAL)
        // One permission check is reported, and it failed.
        assertEquals(listOf(false), host.permissionChecks)
        frame(face)
        view<View>(R.id.fabRecordVideo).performClick()
        idle()
        assertEquals(listOf("Not bound to a Camera"), host.videoErrors)
    }

    private fun grantAndLaunch(vararg args: Pair<String, Any>) {
        // Camera and audio are granted before the activity is built, so the fragment sees them
        // from the start.
        shadowOf(getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        launch(*args)
    }

    private fun launch(vararg args: Pair<String, Any>) {
        // The test's own pairs are spread last, and a later put on the same Bundle key replaces
        // the earlier one, so for example a "cameraSide" in args overrides LENS_FACING_FRONT.
        val extras = bundleOf(KycHostActivity.START to R.id.torvenorVideoFragment, "cameraSide" to CameraSelector.LENS_FACING_FRONT,
            "detectionType" to "Face_Detection", "subType" to "USER_INSTRUCTION", "videoLength" to 3,
            "userInstructionList" to arrayOf("a", "b"), *args)
        // setup() drives the activity through create, start and resume.
        host = Robolectric.buildActivity(KycHostActivity::class.java, Intent().putExtras(extras)).setup().get()
        // The nav host's primary fragment is the destination named by START.
        fragment = host.navHost.childFragmentManager.primaryNavigationFragment as TorvenorVideoFragment
        // Robolectric's window manager never shows the window; do as it would, so the chronometer runs.
        ReflectionHelpers.callInstanceMethod<Any>(host.window.decorView.parent, "dispatchAppVisibility", from(Boolean::class.java, true))
        // CameraX starts on its own threads: wait until its provider reached the fragment.
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s, idling the main looper each pass so CameraX callbacks posted to it
        // can run.
        while (fragment.field("analysisUseCase") == null && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
        // One more idle runs whatever the last callback posted.
        idle()
    }

    /** Records, lets the chronometer pass videoLength (3 s) and answers the file the preview plays. */
    private fun recordUntilPreview(): Uri {
        view<View>(R.id.fabRecordVideo).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.chronometer).visibility)
        // After 2.5 s the chronometer reads 00:02 and recording hasn't yet reached the 3 s length.
        idle(2500)
        assertEquals("00:02", text(R.id.chronometer))
        assertEquals(R.id.torvenorVideoFragment, destination())
        // At 3.5 s the length has passed, so the fragment has navigated to the preview.
        idle(1000)
        assertEquals(R.id.torvenorVideoPreviewFragment, destination())
        val uri = preview().requireArguments().get("uri") as Uri
        // MP4 files carry an "ftyp" box, so this checks a real video file was written.
        assertTrue(File(uri.path!!).readBytes().decodeToString().contains("ftyp"))
        // The preview plays the same URI it will return.
        assertEquals(uri.toString(), shadowOf(preview().requireView().findViewById<VideoView>(R.id.torvenor_video_view)).videoURIString)
        return uri
    }

    /** Hands one camera frame with these faces in front of the lens to the analyzer the fragment set. */
    private fun frame(vararg faces: Face) {
        // Replaces the contents of FaceDetection.facesInFrontOfLens with exactly the given faces.
        FaceDetection.facesInFrontOfLens.apply { clear(); addAll(faces) }
        // A 48 by 64 pixel RGBA buffer at 4 bytes per pixel, 12288 bytes in all.
        val rgba = RgbaImageProxy(ByteBuffer.allocateDirect(48 * 64 * 4), 4, 48, 64, Rect(0, 0, 48, 64), 0, Matrix(), 0)
        // toBitmap returns a blank bitmap of the same size instead of converting the buffer.
        val image = object : ForwardingImageProxy(rgba) {
            override fun toBitmap() = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888)
        }
        ((fragment.field("analysisUseCase") as ImageAnalysis).field("mSubscribedAnalyzer") as ImageAnalysis.Analyzer).analyze(image)
        // Runs whatever the analyzer posted to the main thread.
        idle()
    }

    /**
     * After navigation the primary fragment is the preview, not the recorder.
     */
    private fun preview() = host.navHost.childFragmentManager.primaryNavigationFragment!!

    private fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun destination() = host.navHost.navController.currentDestination!!.id

    /**
     * Advances the paused main looper's clock by ms and runs every task due by then; 0 runs only
     * what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * getDeclaredField looks only in the object's own class, not its superclasses.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
}
