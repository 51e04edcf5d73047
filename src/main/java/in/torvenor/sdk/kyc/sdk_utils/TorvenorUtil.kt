/*
 * Stateless UI and permission helpers: a one-shot vibration, height-animated show and hide of a
 * view, and an all-of permission check. expand and collapse both run through animateHeight. It
 * drives layoutParams.height frame by frame and then, in each caller's end callback, resets the
 * height to WRAP_CONTENT so later layouts size the view by its content again.
 */
package `in`.torvenor.sdk.kyc.sdk_utils

import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat

object TorvenorUtil {
    /** A short buzz that confirms a detected action. */
    fun doVibration(context: Context) {
        // If the system service lookup yields null, the method returns without vibrating.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
        // VibrationEffect exists only from API 26; older devices fall back to the deprecated
        // overload that takes milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(VIBRATION_MS)
        }
    }

    /** Shows the view, growing its height from 0 to its wrapped height. */
    fun expand(view: View) {
        // Measures at the parent's current width with unbounded height, so measuredHeight becomes
        // the content height to grow to. With no View parent, the width used is 0.
        val parentWidth = (view.parent as? View)?.width ?: 0
        view.measure(
            View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // The view is made visible before the animation so the frames starting at height 0 are
        // laid out and drawn.
        view.visibility = View.VISIBLE
        // Example: content that measures 120 px grows 0 → 120 over ANIMATION_MS (300 ms), then
        // returns to WRAP_CONTENT.
        animateHeight(view, 0, view.measuredHeight) { view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT }
    }

    /** Shrinks the view's height to 0, then hides it. */
    fun collapse(view: View) {
        // Starts from the last measured height, so a view that was never measured animates from 0
        // to 0 and is simply hidden.
        val height = view.measuredHeight
        animateHeight(view, height, 0) {
            view.visibility = View.GONE
            view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Returns true for an empty array, because all() holds when there is nothing to check.
     */
    fun permissionsGranted(context: Context, permissions: Array<String>): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun animateHeight(view: View, from: Int, to: Int, onEnd: () -> Unit) {
        ValueAnimator.ofInt(from, to).apply {
            duration = ANIMATION_MS
            addUpdateListener {
                // Every animator tick writes the new height and requests layout; without
                // requestLayout the change would not show until some other layout pass.
                view.layoutParams.height = it.animatedValue as Int
                view.requestLayout()
            }
            doOnEnd { onEnd() }
            start()
        }
    }

    private const val VIBRATION_MS = 100L
    private const val ANIMATION_MS = 300L
}
