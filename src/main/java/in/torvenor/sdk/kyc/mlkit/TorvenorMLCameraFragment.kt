/*
 * Runs a CameraX capture screen for a selfie or for the front and back of a card, with optional ML
 * Kit face checks and a random liveness challenge. Navigation arguments pick the mode, and
 * initializeCamera builds a TorvenorCameraXHelper that reports faces and captured images back
 * through the listener methods. faceDetected routes each face list into detectLiveness or
 * detectFace, which test the face box against the mask bounds from onShapeCreated and switch the
 * capture UI through enableCapture. Selfies return directly as the "camera_capture" fragment
 * result, while card images go through the crop activity first. Liveness flags, reDrawMask and
 * isCropping are shared across callbacks and lifecycle methods.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetectorOptions

import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.R
import `in`.torvenor.sdk.kyc.callback.TorvenorCallbacks
import `in`.torvenor.sdk.kyc.cropper.CropImage
import `in`.torvenor.sdk.kyc.cropper.CropImageView
import `in`.torvenor.sdk.kyc.sdk_utils.TorvenorUtil
import `in`.torvenor.sdk.kyc.shape.TorvenorRoundBorderView

import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Fragment to handle camera functionality using ML Kit and CameraX.
 * This fragment provides the UI for camera preview, face detection, and liveness detection.
 * It also handles document capture and face capture based on the provided configuration.
 */
class TorvenorMLCameraFragment : Fragment(), TorvenorCallbacks.TorvenorFaceListener, TorvenorCameraXHelper.CameraListener,
    ViewTreeObserver.OnGlobalLayoutListener,
    TorvenorRoundBorderView.ShapeListener {
   /**
    * Navigation arguments, read once by bundleData during onCreateView; the fields copied from
    * them fix the mode for the life of the fragment.
    */
   val args: TorvenorMLCameraFragmentArgs by navArgs()

    /**
     * Copied from args.cameraSide and passed unchanged to the helper's setCameraId; -1 only holds
     * until bundleData runs.
     */
    private var cameraID = -1
    /**
     * Turns on the liveness prompts in faceDetected and full ML Kit classification in
     * initializeCamera, and also seeds isAutoCapture.
     */
    private var isLiveDetectionON = false
    /**
     * How many actions selectRandomElements draws: six or more selects every action, and zero or
     * less selects none.
     */
    private var numberOfDetection = 0
    /**
     * Shown by setDescription only when it holds non-blank text.
     */
    private var description: String? = null
    /**
     * Message one gates setInstructions; message two is shown only alongside it.
     */
    private var preFaceDetectMessageOne: String? = null
    private var preFaceDetectMessageTwo: String? = null
    private var isSelfie = false
    /**
     * When set, the first accepted card crop switches the screen to back capture instead of
     * returning a result.
     */
    private var isbackRequired = false
    /**
     * Makes the card label read "Back Side" from the start.
     */
    private var isRetakeBack = false
    /**
     * Only matters for selfies: when set, the helper runs face detection and capture stays blocked
     * until a face sits inside the mask.
     */
    private var isFaceDetection = false
    /**
     * Set after the front crop when a back is required; it then labels the screen "Back Side" and
     * lets the next accepted crop be returned.
     */
    private var takeBackSide = false
    /**
     * Shared with the host activity; its config.theme supplies optional button and frame colors.
     */
    private val torvenorViewModel: TorvenorViewModel by activityViewModels()
    /**
     * Set to 203 by cropImage just before launching and reset to -1 once the result arrives, so
     * receivedOnActivityResult knows which launch finished.
     */
    private var requestCode = -1

    private lateinit var mActivity: AppCompatActivity

    /**
     * Assigned in the CameraXViewModel observer just before initializeCamera, so the helper never
     * receives it unset.
     */
    private lateinit var cameraProvider: ProcessCameraProvider
    private lateinit var previewView: PreviewView
    private lateinit var capture_button: FloatingActionButton
    private lateinit var graphicOverlay: GraphicOverlay
    private lateinit var lnr_retake_layout: LinearLayout
    private lateinit var btn_retake: MaterialButton
    private lateinit var btn_use_this: MaterialButton
    private lateinit var torvenor_close_screen: ImageView
    private lateinit var torvenor_lnr_direction_layout: LinearLayout
    private lateinit var torvenor_txt_message: TextView
    private lateinit var torvenor_txt_capture: TextView
    private lateinit var torvenor_direction_icon: ImageView
    private lateinit var torvenor_direction_left: ImageView
    private lateinit var torvenor_progress_direction: ProgressBar
    private lateinit var torvenor_img_preview: ImageView
    private lateinit var torvenor_txt_description: TextView
    private lateinit var torvenor_lnr_error: LinearLayout
    private lateinit var torvenor_txt_message1: TextView
    private lateinit var torvenor_txt_message2: TextView

    /**
     * Set only in onImageCaptured for manual captures; the use-this button that reads it appears
     * only after such a capture.
     */
    private lateinit var imageUri: Uri
    /**
     * True while the crop activity is open, so onPause keeps the current UI and onResume does not
     * restart the camera; cleared when the crop result is handled.
     */
    private var isCropping = false
    /**
     * Crop aspect settings: free 1 by 1 by default, overwritten by cropImage with a fixed 4 by 2.5
     * for card images and never reset.
     */
    private var ratioX = 1f
    private var ratioY = 1f
    private var fixRatio = false

    /**
     * Null until the camera provider arrives; lifecycle and click paths check it before use.
     */
    private var cameraXPreviewHelper: TorvenorCameraXHelper? = null
    /**
     * Mask over the preview: added to the preview's parent in onGlobalLayout, removed in
     * enableRetakeUI, and reports its bounds through onShapeCreated.
     */
    private lateinit var torvenorRoundBorderView: TorvenorRoundBorderView
    private lateinit var capture_instruction_msg: String
    /**
     * Set after a manual capture removes the mask, so reTake and onResume re-add it through
     * onGlobalLayout; onGlobalLayout clears it again.
     */
    private var reDrawMask = false
    /**
     * Liveness progress: isEyesOpen starts false and becomes true once a blink is seen, while each
     * isLooked* flag and isSmileFace start true and become false once that action is done;
     * resetLiveness restores these starting values.
     */
    private var isEyesOpen = false
    private var isLookedLeft = true
    private var isLookedRight = true
    private var isSmileFace = true
    private var isLookedDown = true
    private var isLookedUP = true

    /**
     * Holds the last face box tested by detectLiveness.
     */
    lateinit var faceBoundingBox: Rect
    /**
     * Starts equal to the liveness setting; capturePicture clears it, so after one auto capture,
     * frames take the manual path.
     */
    private var isAutoCapture = false
    /**
     * Marks that the pending photo came from capturePicture; onImageCaptured checks and clears it.
     */
    private var isAutoCaptureSaved = false
    /**
     * Set by onShapeCreated; detectFace and detectLiveness read it, so a face frame arriving
     * before the mask reports its bounds throws UninitializedPropertyAccessException.
     */
    lateinit var shapeBoundingBox: RectF
    /**
     * Scaled limits derived in onShapeCreated and used for the bottom and right containment tests.
     */
    private var shapeBottom = 0
    private var shapeRight = 0
    /**
     * addDetectionType fills the full action list; selectedLiveness holds the drawn subset that
     * faceDetected prompts.
     */
    private var liveDetectionList = ArrayList<DetectionType>()
    private var selectedLiveness = ArrayList<DetectionType>()
    private var onBackPressedCallback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A back press reports a null fileUri under "camera_capture" so the caller can tell no
        // image was taken; the callback disables itself first so it stops intercepting further
        // back presses.
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                setFragmentResult("camera_capture", bundleOf("fileUri" to null))
                findNavController().popBackStack()
            }
        }
        // Registered with this fragment as lifecycle owner, so the dispatcher drops the callback
        // when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The cast requires an AppCompatActivity host and throws ClassCastException otherwise.
        mActivity = activity as AppCompatActivity
        val view = inflater.inflate(R.layout.fragment_torvenor_camera_x, container, false)

        // Order matters: bundleData must fill the mode fields before initView reads isSelfie, and
        // before initializeCamera, triggered from the provider observer, reads them too.
        bundleData()
        initViewModelProvider()
        initView(view)
        return view
    }

    /**
     * Handles bundle data passed to the fragment.
     * Extracts information about camera configuration, detection settings, and automatic capture enablement.
     */
    private fun bundleData() {
        cameraID = args.cameraSide
        isLiveDetectionON = args.liveness
        numberOfDetection = args.detectionNumber
        description = args.description
        preFaceDetectMessageOne = args.preFaceDetectMessageOne
        preFaceDetectMessageTwo = args.preFaceDetectMessageTwo
        isSelfie = args.isSelfie
        isbackRequired = args.isbackRequired
        isRetakeBack = args.isRetake
        isFaceDetection = args.isFaceDetection
        // Auto capture is on exactly when liveness is on.
        isAutoCapture = isLiveDetectionON
    }

    private fun disableRetakeUI() {
        // Returns to live capture: hides the retake buttons and prompt icons, and clears
        // tempMessage so updateMessage shows the next prompt even if it repeats the last one.
        lnr_retake_layout.visibility = View.GONE
        torvenor_lnr_direction_layout.visibility = View.VISIBLE
        torvenor_txt_message.text = ""
        torvenor_direction_icon.visibility = View.GONE
        torvenor_direction_left.visibility = View.GONE
        tempMessage = ""

        torvenor_img_preview.visibility = View.GONE
        // Resets the label and button to the no-face state of the current mode.
        enableCapture(null)
    }

    private fun enableRetakeUI() {
        // Only hiding the button is posted to the main looper; the other view changes run
        // immediately.
        Handler(Looper.getMainLooper()).post {
            capture_button.hide()
        }

        lnr_retake_layout.visibility = View.VISIBLE
        (previewView.parent as RelativeLayout).removeView(torvenorRoundBorderView)
        // Clears liveness progress so a retake starts the challenge again.
        resetLiveness()
    }

    /**
     * Initializes the view components.
     * This includes setting up the camera preview, capture button, message display, and other UI elements.
     * It also handles liveness detection settings and updates the UI based on the configuration.
     * @param view The root view of the fragment layout.
     */
    private fun initView(view: View) {
        previewView = view.findViewById(R.id.preview_view)
        graphicOverlay = view.findViewById(R.id.graphic_overlay)
        capture_button = view.findViewById(R.id.capture_button)
        lnr_retake_layout = view.findViewById(R.id.lnr_retake_layout)
        btn_retake = view.findViewById(R.id.btn_retake)
        btn_use_this = view.findViewById(R.id.btn_use_this)
        torvenor_close_screen = view.findViewById(R.id.torvenor_close_screen)
        torvenor_lnr_direction_layout = view.findViewById(R.id.torvenor_lnr_direction_layout)
        torvenor_direction_icon = view.findViewById(R.id.torvenor_direction_icon)
        torvenor_direction_left = view.findViewById(R.id.torvenor_direction_left)
        torvenor_txt_message = view.findViewById(R.id.torvenor_txt_message)
        torvenor_txt_capture = view.findViewById(R.id.torvenor_txt_capture)
        torvenor_progress_direction = view.findViewById(R.id.torvenor_progress_direction)
        torvenor_img_preview = view.findViewById(R.id.torvenor_img_preview)
        torvenor_txt_description = view.findViewById(R.id.torvenor_txt_description)

        torvenor_lnr_error = view.findViewById(R.id.torvenor_lnr_error)
        torvenor_txt_message1 = view.findViewById(R.id.torvenor_txt_message1)
        torvenor_txt_message2 = view.findViewById(R.id.torvenor_txt_message2)

        // The mask needs the preview's final size, so it is attached in onGlobalLayout once the
        // preview has been laid out.
        previewView.viewTreeObserver.addOnGlobalLayoutListener(this)

        // Created with this fragment as ShapeListener, but attached only in onGlobalLayout.
        torvenorRoundBorderView = TorvenorRoundBorderView(mActivity, this)

        // Starts hidden; enableCapture decides when to show it.
        capture_button.hide()

        torvenor_img_preview.visibility = View.GONE
        enableCapture(null)

        initializeOnClick()
        torvenor_txt_description.visibility = View.GONE
        torvenor_lnr_error.visibility = View.GONE
        setInstructions()

        // Selfies subscribe to the TorvenorCallbacks singleton, which delivers faceDetected; the
        // six actions are then loaded and numberOfDetection of them drawn at random, e.g. a count
        // of 2 might give SMILE and LOOK_UP.
        if (isSelfie) {
            TorvenorCallbacks.getInstance().listenFaceDetection(this)
            capture_instruction_msg = "Position your face in the circle"
            addDetectionType()
            enableCapture(null)
            selectedLiveness = selectRandomElements(liveDetectionList, numberOfDetection)
        }

        // A positive primaryColor is treated as a color resource id and applied first, then a
        // non-empty primaryColorHex is applied over it, so the hex wins when both are set. Any
        // exception, such as a missing resource or a string Color.parseColor rejects, leaves the
        // default tint.
        try {
            if (torvenorViewModel.config.theme?.primaryColor != null && torvenorViewModel.config.theme?.primaryColor!! > 0) {
                val customThemeColor = ContextCompat.getColorStateList(requireContext(),torvenorViewModel.config.theme?.primaryColor!!)
                capture_button.setSupportBackgroundTintList(customThemeColor)
                ViewCompat.setBackgroundTintList(btn_retake, customThemeColor)
                ViewCompat.setBackgroundTintList(btn_use_this, customThemeColor)
            }
            if (!torvenorViewModel.config.theme?.primaryColorHex.isNullOrEmpty()) {
                val customThemeColorHex = ColorStateList.valueOf(Color.parseColor(torvenorViewModel.config.theme?.primaryColorHex!!))
                capture_button.setSupportBackgroundTintList(customThemeColorHex)
                ViewCompat.setBackgroundTintList(btn_retake, customThemeColorHex)
                ViewCompat.setBackgroundTintList(btn_use_this, customThemeColorHex)
            }
        } catch (e: Exception) {
            //Fallback in case if color not found. Default color will be set
        }
    }

    private fun initViewModelProvider() {
        // Scoped to this fragment but observed with the activity as lifecycle owner; each emitted
        // provider is stored and triggers initializeCamera, which builds a new helper.
        ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(mActivity.application)
        )[CameraXViewModel::class.java].processCameraProvider.observe(mActivity) { provider ->
            cameraProvider = provider

            initializeCamera()
        }
    }

    private fun initializeOnClick() {
        // Selfies are returned as captured; card images go through cropImage, whose result is
        // handled in receivedOnActivityResult.
        btn_use_this.setOnClickListener {
            if (isSelfie) {
                sendImageUri(imageUri)
            } else {
                cropImage(imageUri)
            }
        }

        btn_retake.setOnClickListener {
            reTake()
        }

        capture_button.setOnClickListener {
            // Manual capture: the image reaches onImageCaptured with isAutoCaptureSaved false, so
            // it is kept for review.
            cameraXPreviewHelper?.takePhoto()
        }

        torvenor_close_screen.setOnClickListener {
            // Routed through the back dispatcher so the callback from onCreate reports the null
            // result.
            mActivity.onBackPressed()
        }
    }

    private fun reTake() {
        // Re-adds the mask if a capture removed it, restarts the camera and restores the live UI;
        // if restarting throws, the message is shown and the screen closes with a null result.
        try {
            if (reDrawMask) {
                onGlobalLayout()
            }

            cameraXPreviewHelper?.startCamera()
            disableRetakeUI()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.message ?: "Something went wrong", Toast.LENGTH_SHORT).show()
            onBackPressedCallback?.handleOnBackPressed()
        }
    }

    private fun sendImageUri(imageUri: Uri) {
        // Disabling the back callback first means a back press during the pop is not turned into a
        // second, null result.
        onBackPressedCallback?.isEnabled = false
        setFragmentResult("camera_capture", bundleOf("fileUri" to imageUri))
        findNavController().popBackStack()
    }

    /**
     * UNKNOWN matches no action branch in detectLiveness; faceDetected passes it once every
     * selected action is done, so only the frontal-pose auto-capture test runs.
     */
    enum class DetectionType {
        LOOK_RIGHT, LOOK_LEFT, LOOK_UP, LOOK_DOWN, SMILE, EYE_BLINK, UNKNOWN
    }

    /**
     * Adds different types of liveness detection actions to the liveDetectionList.
     */
    fun addDetectionType() {
        // Cleared first so repeated calls keep exactly one entry per action, six in all.
        liveDetectionList.clear()
        liveDetectionList.add(DetectionType.EYE_BLINK)
        liveDetectionList.add(DetectionType.LOOK_DOWN)
        liveDetectionList.add(DetectionType.LOOK_LEFT)
        liveDetectionList.add(DetectionType.LOOK_RIGHT)
        liveDetectionList.add(DetectionType.LOOK_UP)
        liveDetectionList.add(DetectionType.SMILE)
    }

    override fun bindToLifecycleAnalysis(
        cameraProvider: ProcessCameraProvider,
        cameraSelector: CameraSelector,
        imageCapture: ImageCapture,
        analysis: ImageAnalysis,
    ) {
        // Called by the helper to bind capture and analysis to this fragment's lifecycle, so
        // CameraX stops them when the fragment stops.
        cameraProvider.bindToLifecycle(
            this,
            cameraSelector,
            imageCapture,
            analysis
        )
    }

    override fun bindToLifecyclePreview(
        cameraProvider: ProcessCameraProvider,
        cameraSelector: CameraSelector,
        preview: Preview,
    ) {
        // Preview-only binding on the same lifecycle.
        cameraProvider.bindToLifecycle(this, cameraSelector, preview)
    }

    // Checks whether any detected face lies inside the shape
    fun detectFace(faces: List<Face>): Boolean {
        // A face counts when its box passes five tests: left beyond the mask's left, top above the
        // mask's top but greater than 100, bottom below shapeBottom, and right below shapeRight.
        // With a mask of left 100, top 200, bottom 1260 and right 900, a box of left 200, top 150,
        // right 480 and bottom 650 passes. An empty list gives false.
        var isFace = false
        for (face in faces) {
            if (face.boundingBox.left > shapeBoundingBox.left && face.boundingBox.top < shapeBoundingBox.top
                && face.boundingBox.top > 100 && shapeBottom > face.boundingBox.bottom && face.boundingBox.right < shapeRight
            ) {
                isFace = true
            }
        }
        return isFace
    }

    /**
     * Detects face liveness based on the specified action (e.g., looking left, smiling).
     */
    fun detectLiveness(faces: List<Face>, livenessType: DetectionType): Boolean {
        // A face passing the same bounds tests as detectFace switches the frame to the fixed
        // color, then only the branch for the requested action can record progress: yaw at least
        // 25 for LOOK_LEFT, at most -25 for LOOK_RIGHT, pitch at least 8 for LOOK_UP, at most -8
        // for LOOK_DOWN, smile probability at least 0.7 for SMILE. Each success vibrates.
        for (face in faces) {
            faceBoundingBox = face.boundingBox
            if (faceBoundingBox.left > shapeBoundingBox.left
                && faceBoundingBox.top < shapeBoundingBox.top && faceBoundingBox.top > 100
                && shapeBottom > faceBoundingBox.bottom && faceBoundingBox.right < shapeRight
            ) {

                torvenor_txt_capture.visibility = View.GONE
                torvenor_lnr_direction_layout.visibility = View.VISIBLE
                torvenorRoundBorderView.setFrameColor(Color.parseColor("#0060AB"))

                //left right
                if (face.headEulerAngleY >= 25 && livenessType == DetectionType.LOOK_LEFT) {
                    torvenor_progress_direction.visibility = View.GONE
                    torvenor_direction_left.visibility = View.GONE
                    isLookedLeft = false
                    TorvenorUtil.doVibration(mActivity)
                } else if (face.headEulerAngleY <= -25 && livenessType == DetectionType.LOOK_RIGHT) {
                    isLookedRight = false
                    torvenor_direction_icon.visibility = View.GONE
                    TorvenorUtil.doVibration(mActivity)
                } else if (face.headEulerAngleX >= 8 && livenessType == DetectionType.LOOK_UP) {
                    isLookedUP = false
                    TorvenorUtil.doVibration(mActivity)
                } else if (face.headEulerAngleX <= -8 && livenessType == DetectionType.LOOK_DOWN) {
                    isLookedDown = false
                    TorvenorUtil.doVibration(mActivity)
                } else if (face.smilingProbability != null) {
                    val smilingProb = face.smilingProbability!!
                    if (smilingProb >= 0.7 && livenessType == DetectionType.SMILE) {
                        isSmileFace = false
                        TorvenorUtil.doVibration(mActivity)
                    }
                }

                // A blink counts only when both eye-open probabilities are present and both at or
                // below 0.4: 0.3 and 0.2 pass, 0.3 and 0.5 do not. ML Kit supplies these only with
                // classification enabled, which initializeCamera turns on with liveness.
                if (livenessType == DetectionType.EYE_BLINK && face.rightEyeOpenProbability != null && face.rightEyeOpenProbability!! <= 0.4 && face.leftEyeOpenProbability != null && face.leftEyeOpenProbability!! <= 0.4) {
                    isEyesOpen = true
                    TorvenorUtil.doVibration(mActivity)
                }

                // Auto capture needs at least one completed action (the negated group is true only
                // while every flag still has its start value) and a near-frontal head, with yaw
                // and pitch both strictly between -10 and 15: yaw 5 and pitch -3 pass, yaw 20 does
                // not.
                if (!(isSmileFace && isLookedDown && isLookedUP && isLookedLeft && isLookedRight && !isEyesOpen) && face.headEulerAngleY > -10 && face.headEulerAngleY < 15 && face.headEulerAngleX > -10 && face.headEulerAngleX < 15) {
                    if (isAutoCapture) {
                        capturePicture()
                    }
                }

            } else {
                // Face outside the mask: the direction prompt is hidden and the no-face capture
                // state restored.
                torvenor_lnr_direction_layout.visibility = View.GONE
                enableCapture(null)
            }
        }

        // Returns true in every case; faceDetected ignores the result.
        return true
    }

    fun enableCapture(face: List<Face>?) {
        // A non-empty face list means a selfie face fits the mask. Without faces, the mode
        // decides: cards always allow capture with a side label, selfies without face detection
        // allow capture, and selfies with face detection hide the button.
        torvenor_txt_capture.visibility = View.VISIBLE
        if (face != null && face.isNotEmpty()) {
            capture_button.isEnabled = true
            try {
                // Unlike initView, a resource id wins over the hex value here when both are set;
                // any failure keeps the current frame color.
                if (torvenorViewModel.config.theme?.primaryColor != null && torvenorViewModel.config.theme?.primaryColor!! > 0) {
                    torvenorRoundBorderView.setFrameColor(resources.getColor(torvenorViewModel.config.theme?.primaryColor!!))
                } else if (!torvenorViewModel.config.theme?.primaryColorHex.isNullOrEmpty()) {
                    torvenorRoundBorderView.setFrameColor(Color.parseColor(torvenorViewModel.config.theme?.primaryColorHex!!))
                } else {
                    torvenorRoundBorderView.setFrameColor(Color.parseColor("#0060AB"))
                }
            } catch (e: Exception) {
                //Fallback in case if color not found. Default color will be set
            }

            capture_instruction_msg = "Capture Selfie"
            torvenor_txt_capture.text = capture_instruction_msg
            capture_button.show()
            setDescription()
        } else {
            if (!isSelfie) { // selfie false so scanning card
                capture_button.isEnabled = true
                // "Back Side" shows after the front crop switched the flow, or when the screen was
                // opened as a back retake.
                capture_instruction_msg = if (takeBackSide || isRetakeBack) {
                    "Back Side"
                } else {
                    "Front Side"
                }
                torvenor_txt_capture.textSize = 18f
                torvenor_txt_capture.isAllCaps = true
                torvenor_txt_capture.text = capture_instruction_msg
                capture_button.show()
                setDescription()
            } else { // selfie true
                if (!isFaceDetection) { // face detection false
                    capture_button.isEnabled = true
                    torvenorRoundBorderView.setFrameColor(Color.parseColor("#0060AB"))
                    capture_instruction_msg = "Position your face in the circle\n& capture Selfie"
                    torvenor_txt_capture.text = capture_instruction_msg
                    capture_button.show()
                    setDescription()
                } else { // face detection true and no face detected inside circle shape
                    // The only state that blocks capture; setInstructions shows the pre-detection
                    // messages instead of the description.
                    capture_button.isEnabled = false
                    capture_instruction_msg = "Position your face in the circle"
                    torvenor_txt_capture.text = capture_instruction_msg

                    torvenorRoundBorderView.setFrameColor(Color.parseColor("#F5F5F5"))
                    capture_button.hide()
                    setInstructions()
                }
            }
        }
    }

    override fun faceDetected(face: List<Face>) {
        // Each frame prompts the first pending selected action in a fixed order: blink, smile,
        // right, up, down, left, whatever the draw order. With LOOK_LEFT and SMILE selected, smile
        // is prompted until done, then left.
        if (face.size > 0 && isLiveDetectionON) {
            if (!isEyesOpen && selectedLiveness.contains(DetectionType.EYE_BLINK)) {
                updateMessage(torvenor_txt_message, "Blink your eyes", null)
                detectLiveness(face, DetectionType.EYE_BLINK)
            } else if (isSmileFace && selectedLiveness.contains(DetectionType.SMILE)) {
                updateMessage(torvenor_txt_message, "Smile please", null)
                detectLiveness(face, DetectionType.SMILE)
            } else if (isLookedRight && selectedLiveness.contains(DetectionType.LOOK_RIGHT)) {
                updateMessage(
                    torvenor_txt_message,
                    "Look over right shoulder",
                    torvenor_direction_icon
                )
                detectLiveness(face, DetectionType.LOOK_RIGHT)
            } else if (isLookedUP && selectedLiveness.contains(DetectionType.LOOK_UP)) {
                updateMessage(torvenor_txt_message, "Look up side", null)
                detectLiveness(face, DetectionType.LOOK_UP)
            } else if (isLookedDown && selectedLiveness.contains(DetectionType.LOOK_DOWN)) {
                updateMessage(torvenor_txt_message, "Look down Side", null)
                detectLiveness(face, DetectionType.LOOK_DOWN)
            } else if (isLookedLeft && selectedLiveness.contains(DetectionType.LOOK_LEFT)) {
                updateMessage(torvenor_txt_message, "Look left Side", torvenor_direction_left)
                detectLiveness(face, DetectionType.LOOK_LEFT)
            } else {
                // Every selected action is done, or none was selected: while auto capture is still
                // on, frames go to the frontal-pose test; after that they use the manual
                // face-inside-mask check.
                if (isAutoCapture) {
                    detectLiveness(face, DetectionType.UNKNOWN)
                } else {
                    torvenor_lnr_direction_layout.visibility = View.GONE
                    torvenor_direction_icon.visibility = View.GONE
                    torvenor_direction_left.visibility = View.GONE
                    capture_button.show()
                    if (detectFace(face)) {
                        enableCapture(face)
                    } else {
                        enableCapture(null)
                    }
                }
            }
        } else {
            // Liveness off or no faces: only mask containment is checked, and an empty list leads
            // to enableCapture(null).
            torvenor_lnr_direction_layout.visibility = View.GONE
            if (detectFace(face)) {
                enableCapture(face)
            } else {
                enableCapture(null)
            }
        }
    }

    override fun onCameraError(error: String?) {
        // Only logs; the UI is left unchanged.
        Log.e("Torvenor", "ML_Camera $error")
    }

    override fun onFaceModuleLoadFailure() {
        // Without the face module, the no-argument overload always allows manual selfie capture.
        enableCapture()
    }

    override fun onPause() {
        super.onPause()

        // Stops analysis and clears liveness progress so the challenge restarts on return; the
        // capture UI reset is skipped while cropping.
        if (cameraXPreviewHelper != null) {
            cameraXPreviewHelper?.stopVisionProcessor()
            resetLiveness()
            if (!isCropping) {
                enableCapture(null)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // While the crop activity is open nothing restarts; otherwise the mask is redrawn if
            // needed, the camera restarted and the live UI restored, and a failure closes the
            // screen with a null result.
            if (!isCropping) {
                if (reDrawMask) {
                    onGlobalLayout()
                }

                if (cameraXPreviewHelper != null) {
                    cameraXPreviewHelper!!.startCamera()
                    disableRetakeUI()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.message ?: "Something went wrong", Toast.LENGTH_SHORT).show()
            onBackPressedCallback?.handleOnBackPressed()
        }
    }

    override fun onShapeCreated(rect: RectF) {
        // Divides the mask's bottom and right by 1.8 and rounds: bottom 1260 gives 700, right 900
        // gives 500.
        shapeBoundingBox = rect
        shapeBottom = (shapeBoundingBox.bottom / 1.8).roundToInt()
        shapeRight = (shapeBoundingBox.right / 1.8).roundToInt()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops analysis again on destroy.
        cameraXPreviewHelper?.stopVisionProcessor()
    }

    /**
     * Registered as a property initializer, so registration happens during construction, as the
     * Activity Result API requires; the saved requestCode is forwarded and then reset to -1.
     */
    private val launchTorvenorActivityForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val lastRequestCode = requestCode
        val resultCode = it.resultCode
        val data = it.data

        this.receivedOnActivityResult(lastRequestCode, resultCode, data)
        requestCode = -1
    }

    fun receivedOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the crop launch from cropImage, code 203, is handled; other codes are ignored.
        if (requestCode == 203) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val croppedUri = result.uri
                // A card that still needs its back switches to back capture and clears isCropping,
                // so onResume restarts the camera under the "Back Side" label; otherwise the
                // cropped uri is returned.
                if (isbackRequired && !takeBackSide && !isSelfie) {
                    takeBackSide = true
                    isCropping = false
                    disableRetakeUI()
                } else {
                    sendImageUri(croppedUri)
                }
            } else {
                // A cancelled crop lets onResume restart the camera for a retake.
                isCropping = false
            }
        }
    }

    /**
     * Selects a random set of detection types from the given list.
     */
    fun selectRandomElements(
        list: ArrayList<DetectionType>,
        count: Int,
    ): ArrayList<DetectionType> {
        // Draws random indexes until count distinct actions are collected, retrying duplicates:
        // with six actions and count 3, draws 2, 2, 5, 0 yield three elements. The loop ends
        // because count is below the list size here.
        val uniqueRandomList = ArrayList<DetectionType>()

        // Check if the requested number of unique elements is greater than the list's size
        if (count >= list.size) {
            // Returns the caller's list object itself when all or more are requested.
            return list
        }

        val random = Random.Default
        while (uniqueRandomList.size < count) {
            val randomIndex = random.nextInt(list.size)
            val element = list[randomIndex]
            if (!uniqueRandomList.contains(element)) {
                uniqueRandomList.add(element)
            }
        }

        return uniqueRandomList
    }

    fun setDescription() {
        // A null or blank description leaves the views unchanged; the updates are posted to the
        // main looper.
        if (description != null && description?.trim()?.isNotEmpty() == true) {
            Handler(Looper.getMainLooper()).post {
                torvenor_lnr_error.visibility = View.GONE
                torvenor_txt_description.visibility = View.VISIBLE
                torvenor_txt_description.text = description
            }
        }
    }

    fun setInstructions() {
        // Shows the pre-detection messages in place of the description, only when message one has
        // text.
        if (preFaceDetectMessageOne != null && preFaceDetectMessageOne?.trim()
                ?.isNotEmpty() == true
        ) {
            Handler(Looper.getMainLooper()).post {
                torvenor_txt_description.visibility = View.GONE
                torvenor_lnr_error.visibility = View.VISIBLE
                torvenor_txt_message1.text = preFaceDetectMessageOne
                torvenor_txt_message2.text = preFaceDetectMessageTwo
            }
        }
    }

    /**
     * Last prompt applied by updateMessage; disableRetakeUI clears it.
     */
    private var tempMessage = ""
    fun updateMessage(view: TextView, message: String, msgView: View?) {
        // A prompt equal to the one shown is skipped; a new one is applied after 1.5 s with the
        // icon chosen by msgView's id. tempMessage changes only when the delayed task runs, so
        // frames within those 1.5 s can queue the same text again.
        if (message != tempMessage) {
            Handler(Looper.getMainLooper()).postDelayed({
                tempMessage = message
                view.text = message
                when (msgView?.id) {
                    R.id.torvenor_direction_icon -> {
                        torvenor_direction_icon.visibility = View.VISIBLE
                        torvenor_direction_left.visibility = View.GONE
                    }

                    R.id.torvenor_direction_left -> {
                        torvenor_direction_left.visibility = View.VISIBLE
                        torvenor_direction_icon.visibility = View.GONE
                    }

                    else -> {
                        torvenor_direction_left.visibility = View.GONE
                        torvenor_direction_icon.visibility = View.GONE
                    }
                }

            }, 1500)
        }
    }

    /**
     * Sets up the initial configuration of the PreviewView after it's laid out.
     * Adjusts the PreviewView's layout parameters, adds the Torvenor round border view,
     * and configures the appearance of the border.
     */
    override fun onGlobalLayout() {
        // The listener is removed at once so later layouts don't add the mask again; reTake and
        // onResume call this directly when reDrawMask is set.
        reDrawMask = false
        previewView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // Pins the preview to its measured size and gives the mask the same params so both overlap
        // exactly.
        previewView.layoutParams = previewView.layoutParams.apply {
            width = previewView.width
            height = previewView.height
        }

        (previewView.parent as RelativeLayout).addView(
            torvenorRoundBorderView,
            previewView.layoutParams
        )
        torvenorRoundBorderView.apply {
            // Half the shorter side in integer math: 1080 by 1920 gives 1080 * 100 / 2 / 100 =
            // 540.
            radius = (min(previewView.width, previewView.height) * 100 / 2 / 100)
            maskColor = 0x77000000
            drawRectangle = isSelfie
            // The frame starts in the fixed color for selfies without face detection, where
            // capture is allowed at once, and white otherwise until enableCapture changes it.
            if (isSelfie && !isFaceDetection) {
                frameColor = Color.parseColor("#0060AB")
            } else {
                frameColor = Color.WHITE
            }
            turnRound()
        }
    }

    fun capturePicture() {
        // Marks the photo as an auto capture and turns auto capture off before taking it, so no
        // later frame triggers another; nothing happens before the helper exists.
        if (cameraXPreviewHelper != null) {
            isAutoCaptureSaved = true
            isAutoCapture = false
            cameraXPreviewHelper!!.takePhoto()
        }
    }

    override fun onImageCaptured(uri: Uri) {
        // An auto-captured image is not kept: the flag is cleared and reTake restarts the live
        // camera. A manual capture stores the uri, marks the mask for redraw and switches to the
        // retake layout.
        if (isAutoCaptureSaved) {
            isAutoCaptureSaved = false
            reTake()
        } else {
            imageUri = uri
            reDrawMask = true

            torvenor_txt_capture.visibility = View.GONE

            torvenor_img_preview.visibility = View.VISIBLE
            enableRetakeUI()
        }
    }

    /**
     * Builds the camera helper from the current configuration and starts the camera.
     */
    private fun initializeCamera() {
        try {
            // Full classification supplies the eye and smile probabilities liveness needs; the
            // helper runs face detection only for selfies with face detection on.
            val classificationMode = if (isLiveDetectionON) {
                FaceDetectorOptions.CLASSIFICATION_MODE_ALL
            } else {
                FaceDetectorOptions.CLASSIFICATION_MODE_NONE
            }

            val detectionType = if (isSelfie && isFaceDetection) "Face_Detection" else "NOT_REQUIRED"

            cameraXPreviewHelper = TorvenorCameraXHelper.Builder().withContext(mActivity)
                .setCameraId(cameraID)
                .setOverlay(graphicOverlay)
                .setPreview(previewView)
                .setDetectionType(detectionType)
                .setCameraProvider(cameraProvider)
                .setCameraListener(this)
                .setCameraLivePort(isLiveDetectionON)
                .setClassificationMode(classificationMode)
                .build()

            // A failure here closes the screen with a null result.
            cameraXPreviewHelper!!.startCamera()

        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.message ?: "Something went wrong", Toast.LENGTH_SHORT).show()
            onBackPressedCallback?.handleOnBackPressed()
        }
    }

    /**
     * Launches the cropping activity to allow the user to crop the captured image.
     */
    fun cropImage(uri: Uri) {
        // Card images get a fixed 4 by 2.5 crop frame. requestCode and isCropping are set before
        // launch so result handling and onResume see a crop in progress; the crop source is the
        // imageUri field.
        if (!isSelfie) {
            ratioX = 4f
            ratioY = 2.5f
            fixRatio = true
        }
        requestCode = 203
        isCropping = true
        CropImage.activity(this.imageUri).setAspectRatio(ratioX, ratioY).setFixAspectRatio(fixRatio)
            .setGuidelines(CropImageView.Guidelines.ON)
            .start(launchTorvenorActivityForResult, mActivity, this)
    }

    fun enableCapture() {
        // Unconditional manual selfie state with no face check, used when the face module fails to
        // load.
        capture_button.isEnabled = true
        torvenorRoundBorderView.setFrameColor(Color.parseColor("#0060AB"))
        capture_instruction_msg = "Position your face in the circle\n& capture Selfie"
        torvenor_txt_capture.text = capture_instruction_msg
        capture_button.show()
        setDescription()
    }

    /**
     * Resets the liveness detection flags to their initial state.
     */
    fun resetLiveness() {
        // Puts every liveness flag back to its pending start value; called from enableRetakeUI and
        // onPause.
        isEyesOpen = false
        isLookedLeft = true
        isLookedRight = true
        isSmileFace = true
        isLookedDown = true
        isLookedUP = true
    }
}
