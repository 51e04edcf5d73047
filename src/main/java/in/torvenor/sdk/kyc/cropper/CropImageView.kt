/*
 * Draws the bitmap scaled to fit and centred, dims everything outside the crop window, and edits
 * the window from touches. onDraw recomputes the image-to-view matrix and its inverse, and
 * onTouchEvent maps touches back into image pixels with that inverse, so touch handling relies on
 * the last draw.
 */
package `in`.torvenor.sdk.kyc.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Shows an image fitted into the view with a crop window over it. The window starts at the
 * requested aspect ratio, centred and as large as the image allows. Dragging inside it moves it;
 * dragging a corner resizes it, keeping the ratio when it is fixed. The window is kept in the
 * image's own pixels, so the cropped bitmap has the image's scale.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    enum class Guidelines { OFF, ON_TOUCH, ON }

    var guidelines = Guidelines.ON_TOUCH
        set(value) {
            field = value
            invalidate()
        }

    private var bitmap: Bitmap? = null
    private var aspectRatioX = 1f
    private var aspectRatioY = 1f
    private var fixAspectRatio = false
    private val cropRect = RectF()
    private val imageToView = Matrix()
    private val viewToImage = Matrix()
    /**
     * True between touch down and up or cancel; under ON_TOUCH it shows the guidelines.
     */
    private var touching = false
    // Corners in the order left-top, right-top, right-bottom, left-bottom; -1 moves the window.
    private var dragCorner = -1
    private var lastX = 0f
    private var lastY = 0f

    private val density = resources.displayMetrics.density
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 3 * density
    }
    private val guidelinePaint = Paint(borderPaint).apply { strokeWidth = density }

    fun setImageBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        resetCropWindow()
    }

    fun setAspectRatio(aspectRatioX: Float, aspectRatioY: Float) {
        this.aspectRatioX = aspectRatioX
        this.aspectRatioY = aspectRatioY
        resetCropWindow()
    }

    fun setFixedAspectRatio(fixAspectRatio: Boolean) {
        this.fixAspectRatio = fixAspectRatio
    }

    /** The part of the image under the crop window, at the image's own pixel scale. */
    fun getCroppedImage(): Bitmap {
        // Needs an image set first; the !! throws otherwise.
        val image = bitmap!!
        val rect = Rect()
        cropRect.round(rect)
        // Keeps the rounded rectangle within the bitmap so createBitmap gets valid bounds.
        rect.intersect(0, 0, image.width, image.height)
        return Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height())
    }

    private fun resetCropWindow() {
        val image = bitmap ?: return
        val ratio = aspectRatioX / aspectRatioY
        // Picks the widest window at the ratio that still fits. For example, a 400x300 image at
        // ratio 1 gives min(400, 300) = 300, a 300x300 window offset by (50, 0).
        val width = min(image.width.toFloat(), image.height * ratio)
        val height = width / ratio
        cropRect.set(0f, 0f, width, height)
        cropRect.offset((image.width - width) / 2, (image.height - height) / 2)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val image = bitmap ?: return
        // Fit-centre scaling: a 400x300 image in a 1080x1920 view gets scale min(2.7, 6.4) = 2.7,
        // showing 1080x810 moved down by 555.
        val scale = min(width / image.width.toFloat(), height / image.height.toFloat())
        imageToView.setScale(scale, scale)
        imageToView.postTranslate((width - image.width * scale) / 2, (height - image.height * scale) / 2)
        imageToView.invert(viewToImage)
        canvas.drawBitmap(image, imageToView, null)

        val shown = RectF(0f, 0f, image.width.toFloat(), image.height.toFloat())
        val window = RectF()
        imageToView.mapRect(shown)
        imageToView.mapRect(window, cropRect)
        // Draws four bands around the window: full width above and below it, and only between its
        // top and bottom on the left and right, so no area is dimmed twice.
        canvas.drawRect(shown.left, shown.top, shown.right, window.top, dimPaint)
        canvas.drawRect(shown.left, window.bottom, shown.right, shown.bottom, dimPaint)
        canvas.drawRect(shown.left, window.top, window.left, window.bottom, dimPaint)
        canvas.drawRect(window.right, window.top, shown.right, window.bottom, dimPaint)
        canvas.drawRect(window, borderPaint)

        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (i in 1..2) {
                val x = window.left + window.width() * i / 3
                val y = window.top + window.height() * i / 3
                canvas.drawLine(x, window.top, x, window.bottom, guidelinePaint)
                canvas.drawLine(window.left, y, window.right, y, guidelinePaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val image = bitmap ?: return false
        val point = floatArrayOf(event.x, event.y)
        viewToImage.mapPoints(point)
        val (x, y) = point
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                // Converts 24dp of reach into image pixels. indexOfFirst gives -1 when no corner
                // is that close, which makes the gesture move the window.
                val reach = viewToImage.mapRadius(24 * density)
                dragCorner = (0..3).indexOfFirst { hypot(cornerX(it) - x, cornerY(it) - y) < reach }
            }
            MotionEvent.ACTION_MOVE -> if (dragCorner < 0) {
                // Clamps the shift so the window stays inside the image: dx lies between -left and
                // the image width minus right.
                cropRect.offset(
                    (x - lastX).coerceIn(-cropRect.left, image.width - cropRect.right),
                    (y - lastY).coerceIn(-cropRect.top, image.height - cropRect.bottom)
                )
            } else {
                resizeTo(image, x, y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touching = false
        }
        // Updated on every event, including DOWN, so the first MOVE measures from the touch point.
        lastX = x
        lastY = y
        invalidate()
        return true
    }

    private fun cornerX(corner: Int) = if (corner == 0 || corner == 3) cropRect.left else cropRect.right

    private fun cornerY(corner: Int) = if (corner < 2) cropRect.top else cropRect.bottom

    /** Moves the dragged corner to (x, y); the opposite corner stays, the window stays in the image. */
    private fun resizeTo(image: Bitmap, x: Float, y: Float) {
        // The opposite corner stays put: (corner + 2) % 4 pairs 0 with 2 and 1 with 3.
        val anchorX = cornerX((dragCorner + 2) % 4)
        val anchorY = cornerY((dragCorner + 2) % 4)
        val dirX = if (dragCorner == 0 || dragCorner == 3) -1 else 1
        val dirY = if (dragCorner < 2) -1 else 1
        val roomX = if (dirX > 0) image.width - anchorX else anchorX
        val roomY = if (dirY > 0) image.height - anchorY else anchorY
        // Each side is held at no less than a tenth of the image's shorter side, unless the room
        // to the edge is smaller.
        val minSide = min(image.width, image.height) / 10f
        // Example: a 400x300 image, anchor (50, 0) and corner 2 dragged to x = 500 give (500 - 50)
        // = 450, capped at the room of 350.
        var width = min(max((x - anchorX) * dirX, minSide), roomX)
        var height = min(max((y - anchorY) * dirY, minSide), roomY)
        if (fixAspectRatio) {
            val ratio = aspectRatioX / aspectRatioY
            // Height follows width, then width is recomputed, so a ratio that hits the image edge
            // shrinks both sides: ratio 1, width 350 and roomY 300 give 300x300.
            height = min(width / ratio, roomY)
            width = height * ratio
        }
        cropRect.set(anchorX, anchorY, anchorX + dirX * width, anchorY + dirY * height)
        // A negative direction puts right to the left of left; sort restores the order.
        cropRect.sort()
    }
}
