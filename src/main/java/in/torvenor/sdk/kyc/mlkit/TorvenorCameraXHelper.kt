/*
 * Runs a CameraX session that shows a live preview, streams frames into an ML Kit face detector
 * that draws on a GraphicOverlay, and takes still photos into the app cache. The host builds the
 * helper through Builder and then calls startCamera. startCamera binds the preview first and the
 * analysis second, because the analysis step reuses the cameraSelector that the preview step sets.
 * The helper never binds to a lifecycle itself: it builds each use case and passes it to the
 * host's CameraListener to bind. takePhoto works only after analysis binding has created
 * imageCapture; the finished file's URI is then reported through onImageCaptured.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.Size

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import com.google.mlkit.common.MlKitException

import `in`.torvenor.sdk.kyc.R
import `in`.torvenor.sdk.kyc.compressor.TorvenorCompressor

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds the settings copied from a Builder along with the use cases it creates; cameraSelector,
 * imageCapture and analysisUseCase stay null until startCamera has run.
 */
class TorvenorCameraXHelper private constructor(builder: Builder) {
    /**
     * Chooses the processor in bindAnalysisUseCase: "Face_Detection" builds a face detector,
     * "NOT_REQUIRED" builds none, and any other value makes binding log and return before capture
     * or analysis are created.
     */
    private var detectionType: String? = null
    /**
     * Passed straight to requireLensFacing and compared with LENS_FACING_FRONT, so it holds a
     * CameraSelector lens-facing constant.
     */
    private var cameraId: Int
    private var graphicOverlay: GraphicOverlay
    private var previewView: PreviewView? = null
    /**
     * Passed to PreferenceUtils.getFaceDetectorOptionsForLivePreview when the face detector is
     * built.
     */
    private var classificationMode: Int? = null

    /**
     * When this is null, both bind steps return early and takePhoto skips unbinding.
     */
    public var cameraProvider: ProcessCameraProvider? = null
        private set

    public var context: Context
        private set

    private var previewUseCase: Preview? = null
    private var analysisUseCase: ImageAnalysis? = null
    private var cameraSelector: CameraSelector? = null
    /**
     * Set true on every analysis bind and cleared after the first frame, so the overlay's source
     * size is refreshed once per bind.
     */
    private var needUpdateGraphicOverlayImageSourceInfo = false
    private var imageCapture: ImageCapture? = null
    private var outputDirectory: File? = null
    private var imageProcessor: VisionImageProcessor? = null
    /**
     * Both bind steps call this listener through !!, so it must be set before startCamera.
     */
    var cameraListener: CameraListener? = null
        private set


    /**
     * The context, cameraId and graphicOverlay must be set on the Builder, because a null in any
     * of them throws a NullPointerException here.
     */
    init {
        context = builder.context!!
        detectionType = builder.detectionType
        cameraId = builder.cameraId!!
        graphicOverlay = builder.graphicOverlay!!
        previewView = builder.previewView
        classificationMode = builder.classificationMode
        cameraProvider = builder.cameraProvider
        cameraListener = builder.cameraListener
        PreferenceUtils.setCameraLiveportEnabled(context, builder.isCameraLivePort, R.string.pref_key_camera_live_viewport)
    }

    companion object

    /**
     * Each setter returns the same Builder for chaining. build hands the Builder to the private
     * constructor, which copies its fields once, so later edits to the Builder do not reach the
     * helper.
     */
    data class Builder(
            var context: Context? = null,
            var detectionType: String? = null,
            var cameraId: Int? = null,
            var graphicOverlay: GraphicOverlay? = null,
            var previewView: PreviewView? = null,
            var landmark: Int? = null,
            var contourMode: Int? = null,
            var classificationMode: Int? = null,
            var performanceMode: Int? = null,
            var cameraProvider: ProcessCameraProvider? = null,
            var mActivity: AppCompatActivity? = null,
            var cameraListener: CameraListener? = null,
            var isCameraLivePort: Boolean? = null
    ) {
        fun build() = TorvenorCameraXHelper(this)

        fun setPreview(previewView: PreviewView): Builder {
            this.previewView = previewView
            return this
        }

        fun setOverlay(graphicOverlay: GraphicOverlay): Builder {
            this.graphicOverlay = graphicOverlay
            return this
        }

        fun setDetectionType(detectionType: String): Builder {
            this.detectionType = detectionType
            return this
        }

        fun setCameraListener(cameraListener: CameraListener): Builder {
            this.cameraListener = cameraListener
            return this
        }

        fun setCameraProvider(cameraProvider: ProcessCameraProvider): Builder {
            this.cameraProvider = cameraProvider
            return this
        }

        fun setClassificationMode(classificationMode: Int): Builder {
            this.classificationMode = classificationMode
            return this
        }

        fun setCameraId(cameraId: Int): Builder {
            this.cameraId = cameraId
            return this
        }

        fun setCameraLivePort(isCameraLivePort: Boolean): Builder{
            this.isCameraLivePort = isCameraLivePort
            return this
        }

        fun withContext(context: Context): Builder{
            this.context = context
            return this
        }
    }

    /**
     * Sets cameraSelector even when there is no provider. Any earlier preview is unbound before
     * the new one is built, and previewView must be non-null.
     */
    private fun bindPreviewUseCase() {
        Log.d("TAG", "bindPreviewUseCase: "+cameraProvider+" "+previewUseCase)
        cameraSelector =  CameraSelector.Builder().requireLensFacing(cameraId).build()
        if (cameraProvider == null) {
            return
        }
        if (previewUseCase != null) {
            cameraProvider!!.unbind(previewUseCase)
        }
        previewUseCase = Preview.Builder()
            .build()
        previewUseCase!!.setSurfaceProvider(previewView!!.surfaceProvider)
        cameraListener!!.bindToLifecyclePreview(cameraProvider!!, cameraSelector!!, previewUseCase!!)
    }

    /**
     * Preview binding must come first, because bindAnalysisUseCase reads cameraSelector with !!.
     */
    fun startCamera() {
        bindPreviewUseCase()
        bindAnalysisUseCase()
    }

    /**
     * Does nothing when there is no processor, for example with "NOT_REQUIRED" or before
     * startCamera.
     */
    fun stopVisionProcessor() {
        if (imageProcessor != null) {
            imageProcessor!!.stop()
        }
    }

    /**
     * outputDirectory is a single temp JPEG file, recreated for every capture. Each capture's save
     * callback sets it back to that capture's own file before using it.
     */
    fun takePhoto(){
        // If getOutputMediaFile returns null, outputDirectory!! below throws a
        // NullPointerException.
        outputDirectory = getOutputMediaFile()
        val photoFile = outputDirectory
        // imageCapture is created only in bindAnalysisUseCase, so before that this returns without
        // capturing, though the temp file has already been created.
        if (imageCapture == null) return
        val metadata = ImageCapture.Metadata()
        // requireLensFacing gets the same cameraId, so front captures are saved mirrored, matching
        // the preview.
        metadata.isReversedHorizontal =  cameraId==CameraSelector.LENS_FACING_FRONT
        val outputOptions =
            ImageCapture.OutputFileOptions.Builder(outputDirectory!!).setMetadata(metadata).build()
        // The callbacks run on the main thread through the main executor.
        imageCapture!!.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onError(exc: ImageCaptureException) {
                    Log.e("Torvenor", "Photo capture failed: ${exc.message}", exc)
                    // The listener receives only the message, which can be null.
                    if (cameraListener != null) cameraListener!!.onCameraError(exc.message)
                }
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    outputDirectory = photoFile
                    val capturedUri = output.savedUri
                    if (capturedUri != null) {
                        // Rewrites the saved file from the bitmap that getBitmapFromUri decoded,
                        // so the orientation applied there ends up in the pixels of the file.
                        saveBitmap(capturedUri)
                    } else {
                        Log.v("TAG", "onImageSaved: Failed to get image")
                    }
                    // If compression fails, the error is logged and the uncompressed file is
                    // reported instead.
                    try {
                        val compressedImageFile = TorvenorCompressor(context)
                            .compressToFile(outputDirectory)
                        outputDirectory = compressedImageFile
                    } catch (e: Exception) {
                        Log.e("Image_error", "compression not done")
                    }
                    var savedUri = Uri.fromFile(outputDirectory)
                    if (cameraProvider != null) {
                        // Once a capture finishes, preview and analysis stop; running startCamera
                        // again rebinds them and replaces imageCapture.
                        cameraProvider!!.unbind(previewUseCase, analysisUseCase)
                    }
                    if(cameraListener!=null){
                        cameraListener!!.onImageCaptured(savedUri)
                    }
                }
            })
    }

    /**
     * The prefix is a timestamp accurate to the second, and createTempFile adds its own unique
     * part, so two captures in the same second still get different files; the method returns null
     * if creation throws an IOException.
     */
    private fun getOutputMediaFile(): File? {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss")
            .format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // mkdir creates only this last folder under the cache directory.
        val storageDir = File(context.cacheDir.path + File.separator + "torvenor")
        var photo: File? = null
        if (!storageDir.exists()) {
            storageDir.mkdir()
        }
        try {
            photo = File.createTempFile(
                imageFileName,  /* prefix */
                ".JPEG",  /* suffix */
                storageDir /* directory */
            )
        } catch (e: IOException) {
        }
        return photo
    }

    /**
     * Writes to whatever outputDirectory holds at call time, at JPEG quality 100. IOExceptions are
     * printed, and the stream is closed in finally even on failure.
     */
    fun saveBitmap(selectedPhotoUri: Uri) {
        val mBitmap: Bitmap
        var fos: FileOutputStream? = null
        try {
            mBitmap = getBitmapFromUri(selectedPhotoUri)
            fos = FileOutputStream(outputDirectory)
            mBitmap.compress(Bitmap.CompressFormat.JPEG, /* quality= */100, fos)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Before API 28 the method decodes with MediaStore and applies EXIF itself; from API 28 on it
     * uses ImageDecoder.
     */
    private fun getBitmapFromUri(selectedPhotoUri: Uri): Bitmap {
        val mBitmap: Bitmap
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // getBitmap ignores the EXIF orientation that ImageDecoder applies, so it is applied
            // here: the horizontal flip first, then the rotation.
            val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, selectedPhotoUri)
            val exif = context.contentResolver.openInputStream(selectedPhotoUri)!!.use { ExifInterface(it) }
            val matrix = Matrix().apply { if (exif.isFlipped) postScale(-1f, 1f); postRotate(exif.rotationDegrees.toFloat()) }
            mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } else {
            val source = ImageDecoder.createSource(context.contentResolver, selectedPhotoUri)
            mBitmap = ImageDecoder.decodeBitmap(source) { decoder: ImageDecoder, info: ImageDecoder.ImageInfo?, source: ImageDecoder.Source? ->
                decoder.setTargetSampleSize(1)
                decoder.isMutableRequired = true
            }
        }
        return mBitmap
    }

    /**
     * Unbinds the old analysis and capture and stops the old processor before building new ones.
     */
    private fun bindAnalysisUseCase() {
        if (cameraProvider == null) {
            return
        }
        if (analysisUseCase != null) {
            cameraProvider!!.unbind(analysisUseCase)
        }
        if (imageProcessor != null) {
            imageProcessor!!.stop()
        }
        if (imageCapture!=null){
            cameraProvider!!.unbind(imageCapture)
        }
        imageProcessor =
            try {
                // The else branch's exception is caught just below, so an unknown type ends
                // binding after the teardown above.
                when (detectionType) {
                    "Face_Detection" -> {
                        val faceDetectorOptions = PreferenceUtils.getFaceDetectorOptionsForLivePreview(context, classificationMode)
                        FaceDetectorProcessor(context, faceDetectorOptions)
                    }
                    "NOT_REQUIRED" -> {
                        Log.e("Torvenor", "Not_Required");
                        null
                    }
                    else -> throw IllegalStateException("Invalid model name")
                }
            } catch (e: Exception) {
                Log.e("Torvenor", "Can not create image processor: $detectionType", e)
                return
            }

        // A fresh ImageCapture is built on each bind, set to minimise capture latency.
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()

        val builder = ImageAnalysis.Builder()
        // A size saved in preferences wins; otherwise 360x480 is requested.
        val targetAnalysisSize = PreferenceUtils.getCameraXTargetAnalysisSize(context)
        if (targetAnalysisSize != null) {
            builder.setTargetResolution(targetAnalysisSize)
        } else {
            builder.setTargetResolution(Size(360, 480))
        }
        analysisUseCase = builder.build()
        needUpdateGraphicOverlayImageSourceInfo = true
        // Frames are analysed on the main thread.
        analysisUseCase?.setAnalyzer(
            ContextCompat.getMainExecutor(context)
        ) { imageProxy: ImageProxy ->
            if (needUpdateGraphicOverlayImageSourceInfo) {
                val isImageFlipped = cameraId==CameraSelector.LENS_FACING_FRONT
                val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                // At 0 or 180 degrees the buffer size is kept. At 90 or 270 it is swapped, so a
                // 640x480 buffer rotated 90 degrees gives the overlay 480x640.
                if (rotationDegrees == 0 || rotationDegrees == 180) {
                    graphicOverlay.setImageSourceInfo(imageProxy.width, imageProxy.height, isImageFlipped)
                } else {
                    graphicOverlay.setImageSourceInfo(imageProxy.height, imageProxy.width, isImageFlipped)
                }
                needUpdateGraphicOverlayImageSourceInfo = false
            }
            try {
                if (detectionType != "NOT_REQUIRED") {
                    // Only "Face_Detection" reaches this point with a processor, since every other
                    // type except "NOT_REQUIRED" returned earlier.
                    imageProcessor!!.processImageProxy(imageProxy, graphicOverlay)
                } else {
                    // With no processor the frame is closed here, so the next one is delivered.
                    imageProxy.close()
                }

            } catch (e: MlKitException) {
                // Only MlKitException is caught here, and its message goes to the listener.
                cameraListener!!.onCameraError(e.localizedMessage)
            }
        }
        // Capture and analysis are bound together, using the selector that bindPreviewUseCase set.
        cameraListener!!.bindToLifecycleAnalysis(cameraProvider!!, cameraSelector!!, imageCapture!!, analysisUseCase!!)

    }

    /**
     * Implemented by the host, which owns the lifecycle. It binds the use cases, so the helper
     * keeps no lifecycle owner of its own.
     */
    interface CameraListener {
        fun bindToLifecyclePreview(cameraProvider: ProcessCameraProvider,
                                   cameraSelector: CameraSelector,
                                   preview: Preview
        )

        fun bindToLifecycleAnalysis(cameraProvider: ProcessCameraProvider,
                                    cameraSelector: CameraSelector,
                                    imageCapture: ImageCapture,
                                    analysis: ImageAnalysis
        )
        /**
         * Receives the compressed file's URI, or the uncompressed one if compression failed.
         */
        fun onImageCaptured(uri: Uri)
        fun onCameraError(error : String?)
    }
}
