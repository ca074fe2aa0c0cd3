/*
 * Small view classes: two plain AppCompat subclasses that layouts and code refer to by name, and a
 * smooth scroller that lines the target item up with the top.
 */
package com.pelmelio.view

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearSmoothScroller

class MyTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs)

class MyImageButton(context: Context, attrs: AttributeSet? = null) : AppCompatImageButton(context, attrs)

/** Scrolls the target item to the top of the list; [slow] halves the speed. */
class LinearTopSmoothScroller(context: Context, private val slow: Boolean) : LinearSmoothScroller(context) {
    /**
     * SNAP_TO_START aligns the item's top with the list's top instead of scrolling the shortest
     * distance.
     */
    override fun getVerticalSnapPreference() = SNAP_TO_START

    /**
     * The value is milliseconds per pixel, so doubling it makes the scroll take twice as long.
     */
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics) =
        super.calculateSpeedPerPixel(displayMetrics) * if (slow) 2 else 1
}
