package `in`.torvenor.sdk.kyc.mlkit

import androidx.camera.core.ImageProxy

/**
 * Processes camera frames with an ML Kit detector.
 */
interface VisionImageProcessor {
    /** Processes the frame and closes it when done. */
    fun processImageProxy(image: ImageProxy, graphicOverlay: GraphicOverlay)

    /** Stops processing and releases the detector. */
    fun stop()
}
