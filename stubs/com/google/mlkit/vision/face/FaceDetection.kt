// Stand-in for ML Kit face detection's FaceDetection entry point (com.google.mlkit:face-detection,
// not served by any registry). There is no detection model here: a run places faces "in front of
// the lens" and every detector finds them in each image; moduleFailure makes the face module
// unavailable, as when it is not downloaded.
package com.google.mlkit.vision.face

import com.google.mlkit.common.MlKitException

object FaceDetection {
    @JvmField
    val facesInFrontOfLens = mutableListOf<Face>()

    @JvmField
    var moduleFailure: MlKitException? = null

    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}
