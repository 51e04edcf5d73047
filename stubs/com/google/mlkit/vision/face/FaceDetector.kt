// Stand-in for ML Kit face detection's FaceDetector (com.google.mlkit:face-detection, not served by
// any registry): answers each image with the faces in front of the lens (see FaceDetection).
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    private var closed = false

    fun process(image: InputImage): Task<List<Face>> {
        val failure = FaceDetection.moduleFailure
            ?: if (closed) MlKitException("This detector is already closed!", MlKitException.CANCELLED) else null
        if (failure != null) return Tasks.forException(failure)
        val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
        return Tasks.forResult(FaceDetection.facesInFrontOfLens.map {
            if (classify) it else Face(it.boundingBox, it.headEulerAngleX, it.headEulerAngleY)
        })
    }

    override fun close() {
        closed = true
    }
}
