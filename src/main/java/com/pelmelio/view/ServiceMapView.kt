/*
 * A 0-to-1 animator, lasting 20 seconds and repeating forever, sets offset; onDraw turns offset
 * into a leftward shift of two adjacent copies of the image, so the picture wraps around without a
 * gap. stopScroll cancels the animator and leaves offset at its last value.
 */
package com.pelmelio.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat

/** Draws a map image across its width, twice side by side, and scrolls it sideways while connected. */
class ServiceMapView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var image: Drawable? = null
    private var offset = 0f
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 20_000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            offset = it.animatedValue as Float
            invalidate()
        }
    }

    fun setImageId(id: Int) {
        image = ContextCompat.getDrawable(context, id)
        invalidate()
    }

    fun startScroll() {
        // The isStarted check keeps a second call from restarting the animation at 0.
        if (!animator.isStarted) animator.start()
    }

    fun stopScroll() = animator.cancel()

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until setImageId has supplied an image.
        val image = image ?: return
        // For example, width 720 and offset 0.25 give shift 180: the first copy spans -180..540
        // and the second 540..1260, so 0..720 stays covered.
        val shift = (offset * width).toInt()
        image.setBounds(-shift, 0, width - shift, height)
        image.draw(canvas)
        image.setBounds(width - shift, 0, 2 * width - shift, height)
        image.draw(canvas)
    }
}
