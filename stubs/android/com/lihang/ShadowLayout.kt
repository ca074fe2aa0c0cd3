// Stand-in for the ShadowLayout library: a FrameLayout whose background colour can be set.
package com.lihang

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class ShadowLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setLayoutBackground(color: Int) = setBackgroundColor(color)
}
