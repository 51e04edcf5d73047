// Stand-in for ML Kit face detection's FaceDetectorOptions (com.google.mlkit:face-detection, not
// served by any registry): the classification mode and its builder.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(val classificationMode: Int) {
    class Builder {
        private var classificationMode = CLASSIFICATION_MODE_NONE

        fun setClassificationMode(classificationMode: Int) = apply { this.classificationMode = classificationMode }

        fun build() = FaceDetectorOptions(classificationMode)
    }

    companion object {
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
