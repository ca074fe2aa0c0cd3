// Stand-in for the gzuliyujiang wheel picker's OptionPicker: a single-choice dialog.
package com.github.gzuliyujiang.wheelpicker

import android.app.Activity
import android.app.AlertDialog
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import com.github.gzuliyujiang.dialog.DialogConfig

fun interface OnOptionPickedListener {
    fun onOptionPicked(position: Int, item: Any?)
}

class OptionPicker(private val activity: Activity) {
    private var title = ""
    private var data: List<Any> = emptyList()
    private var defaultPosition = 0
    private var listener: OnOptionPickedListener? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun setData(data: List<Any>) {
        this.data = data
    }

    fun setDefaultPosition(position: Int) {
        defaultPosition = position
    }

    fun setOnOptionPickedListener(listener: OnOptionPickedListener) {
        this.listener = listener
    }

    fun show() {
        val color = DialogConfig.dialogColor.titleTextColor
        AlertDialog.Builder(activity)
            .setTitle(SpannableString(title).apply { setSpan(ForegroundColorSpan(color), 0, length, 0) })
            .setSingleChoiceItems(data.map { it.toString() }.toTypedArray(), defaultPosition) { dialog, which ->
                dialog.dismiss()
                // A tap reports and closes at once; the library's wheel picker reports only when
                // its confirm button is pressed.
                listener?.onOptionPicked(which, data[which])
            }
            .show()
    }
}
