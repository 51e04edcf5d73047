package `in`.torvenor.sdk.kyc.mlkit

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * View laid over the camera preview. It keeps the size and mirroring of the analysed frames so
 * that drawings can be mapped onto the preview.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var imageWidth = 0
    private var imageHeight = 0
    private var isImageFlipped = false

    fun setImageSourceInfo(imageWidth: Int, imageHeight: Int, isFlipped: Boolean) {
        require(imageWidth > 0 && imageHeight > 0) { "image width and height should be positive" }
        this.imageWidth = imageWidth
        this.imageHeight = imageHeight
        isImageFlipped = isFlipped
        postInvalidate()
    }
}
