/*
 * Holds the settings screen's password-change dialog and its submit handler, plus a listener that
 * opens the update's download URL in a browser. The submit button gets a handler only through
 * positive, so call positive (for example inside show's block) before the user can tap it.
 * ChangePwdSubmitListener rejects empty input and otherwise passes both passwords to
 * SettingActivity's presenter.
 */
package com.pelmelio.ui.mine

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import com.pelmelio.R
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.app.toastError
import com.pelmelio.mvp.request.ChangePwdRequest
import com.pelmelio.mvp.response.VersionBean
import com.pelmelio.view.MyTextView

class ChangePwdDialog(activity: Activity) : Dialog(activity) {
    init {
        setContentView(com.pelmelio.bianyun.R.layout.dialog_change_pwd)
        findViewById<MyTextView>(R.id.tv_negative).setOnClickListener { dismiss() }
    }

    fun positive(listener: ChangePwdSubmitListener) {
        findViewById<MyTextView>(R.id.tv_positive).setOnClickListener {
            // Both fields are read when the button is tapped, not when positive is called, so the
            // latest typed text is sent.
            listener.onSubmit(
                this,
                findViewById<EditText>(R.id.et_old_pwd).text.toString(),
                findViewById<EditText>(R.id.et_new_pwd).text.toString()
            )
        }
    }

    fun show(block: ChangePwdDialog.() -> Unit) {
        block()
        show()
    }
}

class ChangePwdSubmitListener(private val view: SettingActivity) {
    fun onSubmit(dialog: ChangePwdDialog, oldPassword: String, newPassword: String) {
        // If either field is empty, an error toast appears, no request is made, and the dialog
        // stays open.
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            toastError("请输入旧密码和新密码")
            return
        }
        // The dialog is passed to the presenter along with the request; this listener never
        // dismisses it.
        view.mPresenter?.changePwd(ChangePwdRequest(oldPassword, newPassword), dialog)
    }
}

/** Opens the new version's download page. */
class VersionJumpListener(private val activity: Activity, private val bean: VersionBean) : View.OnClickListener {
    override fun onClick(v: View?) = activity.openBrowserUrl(bean.android_download_url)
}
