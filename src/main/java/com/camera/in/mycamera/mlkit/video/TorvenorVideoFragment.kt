/*
 * A camera fragment that waits for a face in the live camera feed, then lets the user record a
 * short low-resolution video and sends the saved file to a preview screen. Navigation arguments
 * are copied into fields first, then the view is set up. Each camera provider emitted by
 * CameraXViewModel then triggers initVideo followed by bindAnalysisUseCase, which binds video
 * capture and face analysis to the view lifecycle. Face results arrive through faceDetected and
 * reveal the record button once. recordVideo toggles between starting and stopping, and the
 * chronometer forces a stop at the configured length; a saved video leads to the preview
 * destination, whose result is relayed back to the caller under "camera_capture".
 */
package com.camera.`in`.mycamera.mlkit.video

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.VideoCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetectorOptions
import `in`.torvenor.sdk.gateway.ui.BaseFragment
import `in`.torvenor.sdk.kyc.R
import `in`.torvenor.sdk.kyc.callback.TorvenorCallbacks
import `in`.torvenor.sdk.kyc.mlkit.CameraXViewModel
import `in`.torvenor.sdk.kyc.mlkit.FaceDetectorProcessor
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import `in`.torvenor.sdk.kyc.mlkit.PreferenceUtils
import `in`.torvenor.sdk.kyc.mlkit.VisionImageProcessor
import `in`.torvenor.sdk.kyc.sdk_utils.TorvenorUtil
import `in`.torvenor.sdk.kyc.video.mainExecutor
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Implements TorvenorFaceListener so that face detection results registered in initView come back
 * here through faceDetected.
 */
class TorvenorVideoFragment : BaseFragment(R.layout.torvenor_video_frag_layout), TorvenorCallbacks.TorvenorFaceListener {


    private val args: TorvenorVideoFragmentArgs by navArgs()


    private lateinit var mActivity: AppCompatActivity

    private lateinit var listener: TorvenorVideoListener

    /**
     * Checked in onCreateView; when either permission is missing the host is told through
     * onPermissionsCheck(false), and the fragment still goes on building its view.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    lateinit var txt_instruction: TextView
    lateinit var txt_button_msg: TextView
    lateinit var torvenor_lnr_otp: LinearLayout
    lateinit var torvenor_lnr_error: LinearLayout
    lateinit var txt_otp_torvenor: TextView
    lateinit var txt_powered_torvenor: TextView
    lateinit var txt_call_otp: TextView
    private lateinit var previewView: PreviewView
    lateinit var chronometer: Chronometer
    lateinit var txt_chronometer_total: TextView
    lateinit var fabRecordVideo: ImageView
    lateinit var fabstopVideo: ImageView
    lateinit var torvenor_instruction_img: ImageView
    lateinit var torvenor_instruction_img_up: ImageView
    lateinit var torvenor_txt_user_instruction: TextView
    lateinit var torvenor_txt_user_instruction_more: TextView
    lateinit var torvenor_txt_small_instruction: TextView
    lateinit var torvenor_txt_toast: TextView
    lateinit var torvenor_toast_layout: RelativeLayout
    /**
     * Holds the .mp4 file produced by outputMediaFile for the current recording, not a directory.
     */
    lateinit var outputDirectory: File
    private var cameraSelector: CameraSelector? = null
    /**
     * Built in initVideo and set to null by stopVisionProcessor, so between a stopped recording
     * and the next initVideo the record button does nothing.
     */
    var videoCapture: VideoCapture? = null
        private set
    private lateinit var cameraProvider: ProcessCameraProvider
    private var previewUseCase: Preview? = null
    private var analysisUseCase: ImageAnalysis? = null
    /**
     * True for 3 seconds after the first tap on fabstopVideo; while set, a second tap calls
     * recordVideo, and a recording that finishes saving does not navigate to the preview.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Latch so the UI switch in faceDetected happens once per camera session; onPause clears it.
     */
    private var isFaceDetected: Boolean = false
    private var otpAudioMessage: String? = null
    private var otpTextMessage: String? = null
    private var instruction_message: String? = null
    private var preFaceDetectMessageOne: String? = null
    private var preFaceDetectMessageTwo: String? = null
    var type: String? = null
        private set
    private var subType: String? = null
    var otp: String? = null
        private set
    private var detectionType: String? = null
    private var userInstructionList: List<String>? = null
    /**
     * Flipped at the end of every recordVideo call and decides whether the next call starts or
     * stops a recording.
     */
    private var isRecording: Boolean = false
    /**
     * Lens facing value from the arguments, -1 until bundleData runs; used for the selector and to
     * mirror front-camera frames on the overlay.
     */
    private var cameraSide = -1
    private var imageProcessor: VisionImageProcessor? = null
    /**
     * Set when a new analysis use case is built so that the first analysed frame sizes the
     * overlay; cleared after that frame.
     */
    private var needUpdateGraphicOverlayImageSourceInfo = false
    /**
     * Set by onPause after it tore the camera down, so onResume rebuilds the use cases and
     * onVideoSaved skips navigation.
     */
    private var isCameraPause = false
    /**
     * Maximum recording length in seconds; bundleData replaces the 10 with args.videoLength.
     */
    private var THRESHOLD: Int = 10
    private lateinit var graphicOverlay: GraphicOverlay
    private var onBackPressedCallback: OnBackPressedCallback? = null


    /**
     * Must run before initView, which displays otp and instruction_message and reads type, subType
     * and the messages copied here.
     */
    private fun bundleData() {

        cameraSide = args.cameraSide
        detectionType = args.detectionType
        instruction_message = args.instructionMessage
        otp = args.otp
        type = args.type
        subType = args.subType
        otpTextMessage = args.otpTextMessage
        otpAudioMessage = args.otpAudioMessage
        preFaceDetectMessageOne = args.preFaceDetectMessageOne
        preFaceDetectMessageTwo = args.preFaceDetectMessageTwo
        THRESHOLD = args.videoLength
        // Copies the argument array into a list; stays null when no instructions were passed.
        userInstructionList = args.userInstructionList?.toList()

    }

    /**
     * Each call makes a new empty file under cacheDir/torvenor, named from a "yyyyMMdd_HHmmss_"
     * prefix, random digits and ".mp4". It returns null if the file cannot be created.
     */
    private val outputMediaFile: File?
        /**
         * Create a File for saving a video
         */
        get() {
            var mediaFile: File? = null
            try {
                val timeStamp =
                    SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + "_"
                val mediaStorageDir = File(
                    mActivity.cacheDir.path + File.separator +
                            "torvenor"
                )
                // Create the storage directory if it does not exist
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdir()
                }
                mediaFile = File.createTempFile(timeStamp, ".mp4", mediaStorageDir)
            } catch (ex: IOException) {
            }
            return mediaFile
        }

    /**
     * Puts the screen in the waiting-for-face state: the record and stop buttons, the OTP block
     * and the instruction views are hidden, and the pre-detection message and error block are
     * shown. It then registers for face callbacks, applies the OTP mode, wires the clicks and
     * fills the message texts.
     */
    private fun initView(view: View) {

        previewView = view.findViewById(R.id.viewFinder)
        chronometer = view.findViewById(R.id.chronometer)
        txt_chronometer_total = view.findViewById(R.id.txt_chronometer_total)
        fabRecordVideo = view.findViewById(R.id.fabRecordVideo)
        fabstopVideo = view.findViewById(R.id.fabstopVideo)
        txt_powered_torvenor = view.findViewById(R.id.txt_powered_torvenor)
        txt_otp_torvenor = view.findViewById(R.id.txt_otp_torvenor)
        txt_instruction = view.findViewById(R.id.txt_instruction)
        txt_button_msg = view.findViewById(R.id.txt_button_msg)
        txt_call_otp = view.findViewById(R.id.txt_call_otp)
        torvenor_instruction_img = view.findViewById(R.id.torvenor_instruction_img)
        torvenor_instruction_img_up = view.findViewById(R.id.torvenor_instruction_img_up)
        torvenor_txt_user_instruction = view.findViewById(R.id.torvenor_txt_user_instruction)
        torvenor_txt_user_instruction_more = view.findViewById(R.id.torvenor_txt_user_instruction_more)
        torvenor_txt_small_instruction = view.findViewById(R.id.torvenor_txt_small_instruction)
        graphicOverlay = view.findViewById(R.id.graphic_overlay_video)

        torvenor_toast_layout = view.findViewById(R.id.torvenor_toast_layout)
        torvenor_txt_toast = view.findViewById(R.id.torvenor_txt_toast)


        torvenor_lnr_otp = view.findViewById(R.id.torvenor_lnr_otp)
        torvenor_lnr_error = view.findViewById(R.id.torvenor_lnr_error)

        txt_otp_torvenor.setText(otp)
        txt_instruction.setText(instruction_message)



        txt_instruction.visibility = View.GONE
        txt_button_msg.visibility = View.VISIBLE
        torvenor_lnr_error.visibility = View.VISIBLE

        torvenor_lnr_otp.visibility = View.GONE
        fabRecordVideo.visibility = View.GONE
        fabstopVideo.visibility = View.GONE
        torvenor_toast_layout.visibility = View.GONE

        txt_powered_torvenor.visibility = View.GONE

        torvenor_instruction_img.visibility = View.GONE
        torvenor_instruction_img_up.visibility = View.GONE
        torvenor_txt_user_instruction.visibility = View.GONE
        torvenor_txt_user_instruction_more.visibility = View.GONE
        TorvenorCallbacks.getInstance().listenFaceDetection(this)


        otpInstruction()
        initClicks()

        setMessages()
    }

    /**
     * Every provider value emitted while the view lifecycle is active rebuilds the preview and
     * video use cases and then the analysis use case. initVideo must run first because bindCycle
     * needs the cameraSelector and videoCapture it creates.
     */
    private fun initViewModelProvider() {

        ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(mActivity.application)
        ).get(
            CameraXViewModel::class.java
        )
            .processCameraProvider.observe(
                viewLifecycleOwner,
                Observer { provider: ProcessCameraProvider ->
                    cameraProvider = provider
                    initVideo()
                    bindAnalysisUseCase()

                })

    }

    /**
     * Any type other than the three handled values leaves the views as initView set them. For
     * otp_text and otp_audio the OTP text becomes visible inside torvenor_lnr_otp, which stays
     * hidden until a face is detected.
     */
    private fun otpInstruction() {

        when (type) {

            "otp_text" -> {


                txt_otp_torvenor.visibility = View.VISIBLE
                txt_call_otp.text = otpTextMessage

            }


            "otp_audio" -> {

                txt_otp_torvenor.visibility = View.VISIBLE
                txt_call_otp.text = otpAudioMessage
            }


            "otp_none" -> {

                txt_call_otp.visibility = View.GONE
                torvenor_lnr_otp.visibility = View.GONE
                txt_otp_torvenor.visibility = View.GONE
            }
        }
    }


    /**
     * Toggle shared by the record button, the stop button and the chronometer. With isRecording
     * false it starts recording into a new cache file and starts the timer; with it true it stops
     * through stopVideoRecording.
     */
    private fun recordVideo(videoCapture: VideoCapture) {

        // Evaluated before the branch, so a new empty file is created on stop calls as well; only
        // the start path records into it.
        outputDirectory = outputMediaFile!!

        if (!isRecording) {
            // The record button stays dimmed and disabled while recording; stopVideoRecording
            // restores it.
            fabRecordVideo.isEnabled = false
            fabRecordVideo.alpha = 0.5f
            val opt: VideoCapture.OutputFileOptions =
                VideoCapture.OutputFileOptions.Builder(File(outputDirectory.path)).build()

            showTime()
            // The callbacks run on the main executor, so they can update views and navigate
            // directly.
            videoCapture.startRecording(opt, mainExecutor(requireContext()),
                object : VideoCapture.OnVideoSavedCallback {
                    override fun onVideoSaved(outputFileResults: VideoCapture.OutputFileResults) {

                        // Both pairs are unbound so the camera is released before this fragment
                        // navigates away.
                        cameraProvider.unbind(previewUseCase,videoCapture)
                        cameraProvider.unbind(previewUseCase, analysisUseCase)

                        // Skips navigation when saving finishes while the stop button's 3-second
                        // window is open or after onPause tore the camera down; the file then
                        // stays in the cache.
                        if(!doubleBackToExitPressedOnce && !isCameraPause) {

                            val savedUri = outputFileResults.savedUri!!
                            val directions =
                                TorvenorVideoFragmentDirections.actionVideoToVideoPreview(
                                    savedUri,
                                    otp,
                                    type
                                )

                            // The preview destination answers under the "video_preview" key,
                            // handled by the listener in onCreate.
                            findNavController().navigate(directions)

                        }
                    }

                    override fun onError(
                        videoCaptureError: Int, message: String, cause: Throwable?
                    ) {
                        // The failure is shown to the user and also passed to the host through
                        // onVideoError.
                        Toast.makeText(requireContext(), "Video capture failed: " + message, Toast.LENGTH_SHORT).show()
                        listener.onVideoError(message)
                        cause?.printStackTrace()
                    }
                })

        } else {


            stopVideoRecording(videoCapture)
        }
        // Runs after both branches: true after a start, false after a stop.
        isRecording = !isRecording

    }

    /**
     * Replaces any earlier analysis use case and processor with a new face detector processor,
     * then binds it together with videoCapture. Only detectionType "Face_Detection" is accepted;
     * any other value, null included, is logged and the method returns without building or binding
     * an analysis use case.
     */
    fun bindAnalysisUseCase() {

        if (cameraProvider == null) {
            return
        }
        if (analysisUseCase != null) {
            cameraProvider.unbind(analysisUseCase)
        }
        if (imageProcessor != null) {
            imageProcessor!!.stop()
        }
        try {
            when (detectionType) {


                "Face_Detection" -> {
                    // Classification is turned off; the other detector settings come from
                    // PreferenceUtils.
                    val options = PreferenceUtils.getFaceDetectorOptionsForLivePreview(
                        mActivity,
                        FaceDetectorOptions.CLASSIFICATION_MODE_NONE
                    )

                    imageProcessor = FaceDetectorProcessor(mActivity, options)

                }


                else -> throw IllegalStateException("Invalid model name")

            }


        } catch (e: Exception) {
            Log.e(
                "Torvenor",
                "Can not create image processor: $detectionType",
                e
            )

            return
        }



        val builder = ImageAnalysis.Builder()

        val targetAnalysisSize = PreferenceUtils.getCameraXTargetAnalysisSize(mActivity)

        // With no size from PreferenceUtils, CameraX chooses the analysis resolution.
        if (targetAnalysisSize != null) {
            builder.setTargetResolution(targetAnalysisSize)
        }

        analysisUseCase = builder.build()

        needUpdateGraphicOverlayImageSourceInfo = true


        analysisUseCase?.setAnalyzer(
            // The analyzer itself runs on the main thread.
            ContextCompat.getMainExecutor(mActivity),
            ImageAnalysis.Analyzer { imageProxy: ImageProxy ->
                if (needUpdateGraphicOverlayImageSourceInfo) {
                    val isImageFlipped = cameraSide == CameraSelector.LENS_FACING_FRONT
                    val rotationDegrees =
                        imageProxy.imageInfo.rotationDegrees
                    // Frames rotated by 90 or 270 degrees are passed with width and height swapped
                    // so the overlay uses upright coordinates; a 640x480 frame at 90 degrees is
                    // set as 480x640.
                    if (rotationDegrees == 0 || rotationDegrees == 180) {
                        graphicOverlay.setImageSourceInfo(
                            imageProxy.width, imageProxy.height, isImageFlipped
                        )
                    } else {
                        graphicOverlay.setImageSourceInfo(
                            imageProxy.height, imageProxy.width, isImageFlipped
                        )
                    }
                    needUpdateGraphicOverlayImageSourceInfo = false
                }
                try {
                    // An MlKitException is passed to the host and the analyzer keeps receiving
                    // later frames.
                    imageProcessor!!.processImageProxy(imageProxy, graphicOverlay)
                } catch (e: MlKitException) {
                    listener.onVideoError(e.message)
                }
            })

        bindCycle()


    }

    /**
     * Binds video capture and analysis to the view lifecycle using the selector from initVideo. A
     * binding failure is shown as a long toast and is not rethrown.
     */
    fun bindCycle() {
        try {

            cameraProvider.bindToLifecycle(
                viewLifecycleOwner, cameraSelector!!, videoCapture, analysisUseCase
            )
        } catch (e: java.lang.Exception) {
            Toast.makeText(requireContext(), e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only the first non-empty face list after start or resume changes the UI: it replaces the
     * waiting message with the record button, OTP block and powered-by text, then shows user
     * instructions. Null or empty lists, and every later detection, leave the UI unchanged.
     */
    override fun faceDetected(face: List<Face>?) {

        if(face!= null)
{
    if (face.size > 0 && !isFaceDetected) {

        isFaceDetected = true

        txt_button_msg.visibility = View.GONE
        fabRecordVideo.visibility = View.VISIBLE
        torvenor_lnr_otp.visibility = View.VISIBLE
        txt_powered_torvenor.visibility = View.VISIBLE

        torvenor_lnr_error.visibility = View.GONE
        fabstopVideo.visibility = View.GONE
        setInstructions()
    }
}



    }

    /**
     * The two arrow images switch between the short and the expanded instruction text, keeping
     * only one of each pair visible.
     */
    fun initClicks() {


        torvenor_instruction_img.setOnClickListener {
            torvenor_instruction_img.visibility = View.GONE
            torvenor_instruction_img_up.visibility = View.VISIBLE
            TorvenorUtil.expand(torvenor_instruction_img_up)
            torvenor_txt_user_instruction.visibility = View.GONE
            torvenor_txt_user_instruction_more.visibility = View.VISIBLE
        }
        torvenor_instruction_img_up.setOnClickListener {
            torvenor_txt_user_instruction_more.visibility = View.GONE
            torvenor_instruction_img_up.visibility = View.GONE
            TorvenorUtil.collapse(torvenor_instruction_img_up)
            torvenor_txt_user_instruction.visibility = View.VISIBLE
            torvenor_instruction_img.visibility = View.VISIBLE

        }
        fabRecordVideo.setOnClickListener {

            // videoCapture is null after a recording stops until initVideo runs again, and a tap
            // is ignored in that time.
            if (this.videoCapture != null) {
                recordVideo(this.videoCapture!!)
            }
        }
        fabstopVideo.setOnClickListener {


            // Two taps within 3000 ms are needed: the first only shows a hint and sets the flag,
            // and the delayed runnable clears both.
            if (doubleBackToExitPressedOnce) {
                recordVideo(videoCapture!!)
            } else {
                torvenor_txt_toast.text = "Click again to restart recording"
                torvenor_toast_layout.visibility = View.VISIBLE
                doubleBackToExitPressedOnce = true
                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    doubleBackToExitPressedOnce = false
                    torvenor_toast_layout.visibility = View.GONE

                }, 3000)
            }


        }
    }



    /**
     * Creates the selector, a preview attached to previewView and a 4:3 video capture use case
     * capped at 426x240 and 24 fps. It only builds them; bindCycle binds.
     */
    fun initVideo() {

        cameraSelector = CameraSelector.Builder().requireLensFacing(cameraSide).build()

        if (cameraProvider == null) {
            return
        }
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase)
        }
        previewUseCase = Preview.Builder().build()
        previewUseCase!!.setSurfaceProvider(previewView.surfaceProvider)


        val builder = VideoCapture.Builder()
        builder.setTargetAspectRatio(AspectRatio.RATIO_4_3)
        builder.setMaxResolution(Size(426, 240)) // reduce resolution
        builder.setCameraSelector(cameraSelector!!)
        builder.setVideoFrameRate(24)
        // display is null while the view is not attached, and the capture then keeps its default
        // target rotation.
        previewView.display?.let {

            builder.setTargetRotation(it.rotation)
        }
        videoCapture = builder.build()
    }

    /**
     * The host activity must implement TorvenorVideoListener; otherwise the cast throws
     * ClassCastException when the fragment attaches.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as TorvenorVideoListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back navigation reports a null fileUri under "camera_capture" and pops; the callback
        // disables itself first so it cannot run twice.
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                setFragmentResult("camera_capture", bundleOf("fileUri" to null))
                findNavController().popBackStack()
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback!!)

        // Relays the preview screen's answer: the uri and the retake flag are copied into a
        // "camera_capture" result and this fragment is popped, so the caller reads the outcome
        // from one key. From API 33 the typed getParcelable overload is used.
        setFragmentResultListener("video_preview") { key, bundle ->
            val retake = bundle.getBoolean("retake")

            val uri:Uri? = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                bundle.getParcelable("fileUri", Uri::class.java)
            }else{
                bundle.getParcelable<Uri>("fileUri")
            }
            setFragmentResult("camera_capture", bundleOf("fileUri" to uri, "retake" to retake))
            findNavController().popBackStack()
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Assigned before bundleData and initView because the view model factory, outputMediaFile
        // and bindAnalysisUseCase read mActivity.
        mActivity = activity as AppCompatActivity
        val views = getPersistentView(inflater, container, R.layout.torvenor_video_frag_layout)

        if (!TorvenorUtil.permissionsGranted(mActivity, permissions)) {
            listener.onPermissionsCheck(false)
        }

        bundleData()
        views?.let { initView(it) }
        initViewModelProvider()
        return views
    }

    /**
     * Acts only when the camera was set up. It unbinds the use cases, resets recording and
     * detection state, returns the UI to the waiting state and stops any recording, which also
     * drops the use cases; isCameraPause then makes onResume rebuild them.
     */
    override fun onPause() {
        super.onPause()
        if (videoCapture != null && previewUseCase != null) {
            cameraProvider.unbind(previewUseCase, videoCapture)
            cameraProvider.unbind(previewUseCase, analysisUseCase)
            isRecording = false
            isCameraPause = true
            isFaceDetected = false
            txt_button_msg.visibility = View.VISIBLE
            torvenor_lnr_error.visibility = View.VISIBLE

            fabRecordVideo.visibility = View.GONE
            torvenor_lnr_otp.visibility = View.GONE
            fabstopVideo.visibility = View.GONE

            txt_powered_torvenor.visibility = View.GONE
            stopVideoRecording(videoCapture!!)
            stopTime()

        }
    }
    override fun onResume() {
        super.onResume()
        // Only a pause that tore the camera down causes a rebuild here; after creation the
        // provider observer does the first setup.
        if (isCameraPause) {
            isCameraPause = false
            initVideo()
            bindAnalysisUseCase()
        }
    }

    override fun onStop() {
        super.onStop()
    }
    /**
     * Implemented by the host activity: onVideoError gets capture and ML Kit errors, and
     * onPermissionsCheck(false) is sent when camera or audio permission is missing.
     */
    interface TorvenorVideoListener {
        fun onVideoError(error: String?)
        fun onPermissionsCheck(isPermission: Boolean)

    }
    /**
     * Runs only when subType is "USER_INSTRUCTION" and the list has at least one entry; each entry
     * becomes a line starting with "* ", and the same text goes into both the short and the
     * expanded view.
     */
    fun setInstructions() {

        if (subType != null && subType!!.isNotEmpty()) {


            if (subType!!.length > 0 && subType.equals("USER_INSTRUCTION")) {

                torvenor_txt_user_instruction.visibility = View.VISIBLE


                if (userInstructionList != null && userInstructionList!!.size > 0) {

                    val builder = StringBuilder()

                    for (str in userInstructionList!!) {

                        builder.append("* $str\n")
                    }

                    // Drops the final newline; the list "Look up", "Smile" becomes "* Look up" and
                    // "* Smile" with a single line break between them.
                    builder.setLength(builder.length - 1)

                    torvenor_txt_user_instruction_more.text = builder
                    torvenor_txt_user_instruction.text = builder


                    // lineCount is only known after layout, hence the post; more than three lines
                    // reveals the expand arrow.
                    torvenor_txt_user_instruction.post {
                        if (torvenor_txt_user_instruction.lineCount > 3) {
                            torvenor_instruction_img.visibility = View.VISIBLE

                        }
                    }


                }


            }


        }

    }
    override fun onFaceModuleLoadFailure() {

    }
    /**
     * Strips both parentheses from the second message, so "(Keep still)" becomes "Keep still";
     * null messages stay null.
     */
    fun setMessages(){

        preFaceDetectMessageTwo = preFaceDetectMessageTwo?.replace("(", "")
        preFaceDetectMessageTwo = preFaceDetectMessageTwo?.replace(")", "")
        torvenor_txt_small_instruction.text = preFaceDetectMessageTwo
        txt_button_msg.text = preFaceDetectMessageOne

    }

    /**
     * Resets the chronometer to now and on each tick compares whole elapsed seconds with
     * THRESHOLD. With THRESHOLD 10, 9.9 s rounds down to 9 and nothing happens, while at 10.0 s
     * recordVideo runs and, since isRecording is true, stops the recording.
     */
    fun showTime(){
        chronometer.visibility = View.VISIBLE
        txt_chronometer_total.visibility = View.VISIBLE
        // THRESHOLD is in seconds. For example, 10 shows as "/00:10" and 75 as "/01:15".
        txt_chronometer_total.text = "/%02d:%02d".format(THRESHOLD / 60, THRESHOLD % 60)
        chronometer.base = SystemClock.elapsedRealtime()
        chronometer.start()
        chronometer.setOnChronometerTickListener(object : Chronometer.OnChronometerTickListener {
            override fun onChronometerTick(cArg: Chronometer) {

                val t = SystemClock.elapsedRealtime() - cArg.base


                if (TimeUnit.MILLISECONDS.toSeconds(t) >= THRESHOLD) {

                    recordVideo(this@TorvenorVideoFragment.videoCapture!!)
                }
            }
        })

    }

    /**
     * Hides the timer views and stops ticking, which also ends the threshold checks from showTime.
     */
    fun stopTime(){
        chronometer.visibility = View.GONE
        txt_chronometer_total.visibility = View.GONE
        chronometer.stop()

    }

    /**
     * Stops capture, then releases the processor and drops all three use cases, so a new recording
     * needs initVideo and bindAnalysisUseCase first. The saved file still arrives through
     * onVideoSaved. Exceptions are only printed.
     */
    fun stopVideoRecording(videoCapture: VideoCapture) {
        try {
            videoCapture.stopRecording()
            stopVisionProcessor()
            stopTime()
            fabRecordVideo.isEnabled = true
            fabRecordVideo.alpha = 1f
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Only stops the processor and clears references; unbinding from cameraProvider happens in
     * onVideoSaved and onPause.
     */
    fun stopVisionProcessor() {
        if (imageProcessor != null) {

            imageProcessor!!.stop()
        }

        analysisUseCase = null
        previewUseCase = null
        videoCapture = null

    }
}
