/*
 * Contract for the boot screen. The presenter has three calls for control sources plus control and
 * checkLogin, and it reports each result or RespException to the view. Its two helpers pass their
 * arguments on by name to the base presenter's runners, so subclasses can use the names
 * successAction, errorAction and finishAction.
 */
package com.pelmelio.mvp.contract

import com.pelmelio.base.BasePresenter
import com.pelmelio.base.BaseView
import com.pelmelio.mvp.response.ControlBean
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse

interface BootContract {
    interface View : BaseView {
        fun onApiError(e: ApiException.RespException)
        fun onCheckLogin(isLogin: Boolean)
        fun onControl(bean: ControlBean?)
        fun onControlError(e: ApiException.RespException)
    }

    abstract class Presenter(view: View) : BasePresenter<View>(view) {
        abstract fun api()
        abstract fun apiSpare()
        abstract fun apiLast()
        abstract fun checkLogin()
        abstract fun control()

        /**
         * For calls whose result comes without the ApiResponse envelope.
         */
        fun <T> executeAnyRequest(
            request: suspend () -> T,
            successAction: (T) -> Unit,
            errorAction: (ApiException.RespException) -> Unit
        ) = executeAnyRequest(request = request, onSuccess = successAction, onError = errorAction)

        /** [finishAction] runs when the body holds no data. */
        fun <T> executeRequest(
            request: suspend () -> ApiResponse<T>,
            successAction: (T?) -> Unit,
            errorAction: (ApiException.RespException) -> Unit,
            finishAction: () -> Unit
        ) = executeRequest(request = request, onSuccess = successAction, onEmpty = finishAction, onError = errorAction)
    }
}
