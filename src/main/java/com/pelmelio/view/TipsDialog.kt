/*
 * A general tips dialog built on dialog_tips, with a title, content and two buttons. The
 * constructor calls negative() and positive(), so both buttons show default labels and close the
 * dialog until a caller changes or hides them. Subclasses and show(block) call these setters
 * before the dialog is displayed.
 */
package com.pelmelio.view

import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.core.view.isVisible
import com.pelmelio.R

open class TipsDialog(context: Context) : Dialog(context) {
    init {
        setContentView(com.pelmelio.bianyun.R.layout.dialog_tips)
        negative()
        positive()
    }

    fun title(text: String) {
        findViewById<MyTextView>(R.id.tv_title).text = text
    }

    fun content(text: String) {
        findViewById<MyTextView>(R.id.tv_content).text = text
    }

    /** With [force] the dialog stays open after the tap and cannot be cancelled. */
    fun positive(text: String = "确定", force: Boolean = false, listener: View.OnClickListener? = null) {
        // Each call resets cancelability, so the last positive call decides whether the back key
        // can close the dialog.
        setCancelable(!force)
        findViewById<MyTextView>(R.id.tv_positive).apply {
            // The button is shown again here in case hidePositive ran earlier.
            isVisible = true
            this.text = text
            setOnClickListener {
                // The listener runs before dismissal, so it still sees the dialog open.
                listener?.onClick(it)
                if (!force) dismiss()
            }
        }
    }

    fun hidePositive() {
        findViewById<MyTextView>(R.id.tv_positive).isVisible = false
    }

    fun negative(text: String = "取消") {
        findViewById<MyTextView>(R.id.tv_negative).apply {
            isVisible = true
            this.text = text
            setOnClickListener { dismiss() }
        }
    }

    fun hideNegative() {
        findViewById<MyTextView>(R.id.tv_negative).isVisible = false
    }

    fun show(block: TipsDialog.() -> Unit) {
        block()
        show()
    }
}
