/*
 * Defines the loading and error callbacks that screens delegate to LoadingView. LoadingView keeps
 * one ProgressDialog, made on the first showLoading and reused, so later calls only change its
 * message.
 */
package com.pelmelio.base

import android.app.ProgressDialog
import android.content.Context
import com.pelmelio.app.toastError

interface BaseView {
    fun showLoading(text: String)
    fun hideLoading()
    fun dismissLoading()
    fun showError(msg: String?)
    fun finishRefresh()
}

/** The loading dialog and error toast that activities and fragments share. */
@Suppress("DEPRECATION")
class LoadingView : BaseView {
    var context: Context? = null
    private var dialog: ProgressDialog? = null

    override fun showLoading(text: String) {
        // Does nothing until a host has set the context. The dialog is made not cancelable, so
        // only hideLoading or dismissLoading closes it.
        val context = context ?: return
        (dialog ?: ProgressDialog(context).apply { setCancelable(false) }.also { dialog = it }).apply {
            setMessage(text)
            show()
        }
    }

    override fun hideLoading() {
        dialog?.dismiss()
    }

    override fun dismissLoading() = hideLoading()

    override fun showError(msg: String?) {
        toastError(msg)
    }

    override fun finishRefresh() {}
}
