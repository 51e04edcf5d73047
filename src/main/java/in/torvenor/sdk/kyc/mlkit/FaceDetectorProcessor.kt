package `in`.torvenor.sdk.kyc.mlkit

import android.content.Context
import android.util.Log
import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import `in`.torvenor.sdk.kyc.callback.TorvenorCallbacks

/**
 * Runs the ML Kit face detector on camera frames and hands the faces to TorvenorCallbacks. A
 * detector failure (e.g. the face module is not available) is reported as a module load failure.
 * ML Kit is initialised here if the host app has not done it.
 */
class FaceDetectorProcessor(context: Context, options: FaceDetectorOptions) : VisionImageProcessor {
    init {
        MlKitContext.initializeIfNeeded(context)
    }

    private val detector = FaceDetection.getClient(options)
    private var isShutdown = false

    @OptIn(ExperimentalGetImage::class)
    override fun processImageProxy(image: ImageProxy, graphicOverlay: GraphicOverlay) {
        if (isShutdown) {
            image.close()
            return
        }
        val rotation = image.imageInfo.rotationDegrees
        val mediaImage = image.image
        val inputImage = if (mediaImage != null) {
            InputImage.fromMediaImage(mediaImage, rotation)
        } else {
            InputImage.fromBitmap(image.toBitmap(), rotation)
        }
        detector.process(inputImage)
            .addOnSuccessListener { faces -> TorvenorCallbacks.getInstance().onFaceDetected(faces) }
            .addOnFailureListener { e ->
                Log.e("Torvenor", "Face detection failed", e)
                TorvenorCallbacks.getInstance().onFaceModuleLoadFailure()
            }
            .addOnCompleteListener { image.close() }
    }

    override fun stop() {
        isShutdown = true
        detector.close()
    }
}
