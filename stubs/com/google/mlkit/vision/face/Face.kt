// Stand-in for ML Kit face detection's Face (com.google.mlkit:face-detection, not served by any
// registry): one face found in an image. Probabilities are null when not classified.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float = 0f,
    val headEulerAngleY: Float = 0f,
    val smilingProbability: Float? = null,
    val leftEyeOpenProbability: Float? = null,
    val rightEyeOpenProbability: Float? = null,
)
