/*
 * Runs the three settings calls through the base executeRequest. userUpdate runs without a loading
 * dialog, while changePwd and version show one; none of them use refresh.
 */
package com.pelmelio.mvp.presenter

import android.widget.CompoundButton
import com.pelmelio.app.getAsRequestBody
import com.pelmelio.mvp.contract.SettingContract
import com.pelmelio.mvp.request.ChangePwdRequest
import com.pelmelio.mvp.request.UserUpdateRequest
import com.pelmelio.ui.mine.ChangePwdDialog

class SettingPresenter(view: SettingContract.View) : SettingContract.Presenter(view) {
    override fun userUpdate(request: UserUpdateRequest, compoundButton: CompoundButton?, isChecked: Boolean) {
        // it == true turns a null or false result into false for the view, and the switch and its
        // state are passed through.
        executeRequest(
            hasRefresh = false,
            allowEmpty = true,
            request = { apiService.userUpdate(request.getAsRequestBody()) },
            onSuccess = { mView?.onUserUpdate(it == true, compoundButton, isChecked) },
            onError = { mView?.onUserUpdateError(it, compoundButton, isChecked) }
        )
    }

    override fun changePwd(request: ChangePwdRequest, dialog: ChangePwdDialog) {
        // As in userUpdate, a null result reaches the view as false, and the dialog goes back with
        // it.
        executeRequest(
            showLoading = true,
            hasRefresh = false,
            allowEmpty = true,
            request = { apiService.changePwd(request.getAsRequestBody()) },
            onSuccess = { mView?.onChangePwd(it == true, dialog) },
            onError = { mView?.onChangePwdError(it) }
        )
    }

    override fun version() {
        // There is no allowEmpty here, and onVersion is called only for a non-null bean.
        executeRequest(
            showLoading = true,
            hasRefresh = false,
            request = { apiService.version() },
            onSuccess = { bean -> bean?.let { mView?.onVersion(it) } },
            onError = { mView?.onVersionError(it) }
        )
    }
}
