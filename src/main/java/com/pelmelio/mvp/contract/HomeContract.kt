/*
 * Contract for the home screen. The view gets engine state (availability, the proxy group with its
 * selected node, the tunnel mode), notices, a quick-login URL and config, with error callbacks for
 * the network calls. The presenter starts the engine, changes the mode and loads the subscription.
 */
package com.pelmelio.mvp.contract

import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.TunnelState
import com.pelmelio.base.BasePresenter
import com.pelmelio.base.BaseView
import com.pelmelio.mvp.request.QuickLoginRequest
import com.pelmelio.mvp.response.ConfigBean
import com.pelmelio.mvp.response.NoticeBean
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse

interface HomeContract {
    interface View : BaseView {
        fun availability(available: Boolean)
        fun onClashInfo(group: ProxyGroup, now: String)
        fun onClashMode(mode: TunnelState.Mode)
        fun onChangeMode()
        fun onNotice(list: List<NoticeBean>)
        fun onNoticeError(e: ApiException.RespException)
        fun onQuickLoginUrl(url: String)
        fun onConfig(bean: ConfigBean)
        fun onConfigError(e: ApiException.RespException)
    }

    abstract class Presenter(view: View) : BasePresenter<View>(view) {
        abstract fun availability()
        abstract fun changeMode(mode: TunnelState.Mode)
        abstract fun checkSub()
        abstract fun clashInfo()
        abstract fun clashMode()
        abstract fun config()
        abstract fun getSub(showLoading: Boolean)
        abstract fun notice()
        abstract fun quickLoginUrl(request: QuickLoginRequest)
        abstract fun startClash()
        abstract fun sub(url: String)

        /**
         * By default there is no loading dialog and the start step is empty. successTask runs only
         * when the response holds data, so a null result gets no success callback to the view.
         */
        fun <T> executeRequest(
            showDefaultLoading: Boolean = false,
            requestTask: suspend () -> ApiResponse<T>,
            startTask: () -> Unit = {},
            successTask: (T) -> Unit,
            errorTask: (ApiException.RespException) -> Unit
        ) = executeRequest(
            showLoading = showDefaultLoading,
            request = requestTask,
            onStart = startTask,
            onSuccess = { it?.let(successTask) },
            onError = errorTask
        )
    }
}
