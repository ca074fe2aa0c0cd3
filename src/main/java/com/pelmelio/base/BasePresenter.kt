/*
 * Base presenter that runs network calls as coroutines on the main thread, all children of its own
 * MainScope job. Subclasses pass a suspend request and callbacks to executeRequest or
 * executeAnyRequest. Each call shows and hides loading, converts exceptions with
 * ApiException.handleException and reports to the view while one is attached. unregister must run
 * when the view goes away.
 */
package com.pelmelio.base

import android.content.Context
import com.pelmelio.app.getAsString
import com.pelmelio.bianyun.R
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse
import com.pelmelio.net.ApiService
import com.pelmelio.net.ApiServicePoint
import com.pelmelio.net.ControlApiService
import com.pelmelio.net.ControlLastApiService
import com.pelmelio.net.ControlSpareApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class BasePresenter<V : BaseView>(var mView: V? = null) : CoroutineScope by MainScope() {
    var mContext: Context? = null
    /**
     * Page number for paged requests. onRefresh resets it to 1 and each onLoadMore adds one, so a
     * refresh followed by two load-mores gives 3.
     */
    var mPageIndex = 1
    var mLoadMore = false

    private val apiServicePoint: ApiServicePoint by lazy { ApiServicePoint() }

    // Bound references resolve apiServicePoint at construction; the services themselves stay lazy
    val apiService: ApiService by lazy(apiServicePoint::apiService)
    val controlApiService: ControlApiService by lazy(apiServicePoint::controlApiService)
    val controlSpareApiService: ControlSpareApiService by lazy(apiServicePoint::controlSpareApiService)
    val controlLastApiService: ControlLastApiService by lazy(apiServicePoint::controlLastApiService)


    open fun onLoadMore() {
        mPageIndex++
        mLoadMore = true
    }

    open fun onRefresh() {
        mPageIndex = 1
        mLoadMore = false
    }


    /**
     * Nulling the view first makes the finally blocks of cancelled requests skip hideLoading and
     * finishRefresh. cancel() then stops the MainScope job, which is the parent of every launched
     * request.
     */
    open fun unregister() {
        mView = null
        mContext = null
        cancel()
    }

    /**
     * 不包含Api基础结构 请求与返回
     */
    fun <T> executeAnyRequest(
        showLoading: Boolean = false,
        showError: Boolean = false,
        loadingText: String = R.string.please_wait.getAsString(),
        request: suspend () -> T,
        onStart: () -> Unit = {},
        onSuccess: (T) -> Unit = {},
        onError: (ApiException.RespException) -> Unit = {}
    ) = CoroutineScope(Dispatchers.Main).launch(coroutineContext) {
        // Passing the presenter's coroutineContext to launch makes its job the parent, so
        // unregister cancels this coroutine. onStart runs before the loading view is shown.
        onStart()
        if (showLoading) mView?.showLoading(loadingText)
        try {
            onSuccess(request())
        } catch (t: Exception) {
            // Every Exception becomes a RespException, so onError always receives one. showError
            // only adds a message on the view.
            val e = ApiException.handleException(t)
            if (showError) mView?.showError(e.message)
            onError(e)
        } finally {
            if (showLoading) mView?.hideLoading()
        }
    }


    fun <T> executeRequest(
        showLoading: Boolean = false,
        showError: Boolean = false,
        hasRefresh: Boolean = true,
        loadingText: String = R.string.please_wait.getAsString(),
        allowEmpty: Boolean = false,
        request: suspend () -> ApiResponse<T>,
        onStart: () -> Unit = {},
        onSuccess: (T?) -> Unit = {},
        onEmpty: () -> Unit = {},
        onError: (ApiException.RespException) -> Unit = {}
    ) = CoroutineScope(Dispatchers.Main).launch(coroutineContext) {
        onStart()
        if (showLoading) mView?.showLoading(loadingText)
        try {
            val data = request().data
            // When data is null, onEmpty runs if allowEmpty is false. If allowEmpty is true, null
            // is passed to onSuccess. Non-null data always goes to onSuccess.
            if (data == null && !allowEmpty) onEmpty() else onSuccess(data)
        } catch (t: Exception) {
            val e = ApiException.handleException(t)
            if (showError) mView?.showError(e.message)
            onError(e)
        } finally {
            if (showLoading) mView?.hideLoading()
            // hasRefresh defaults to true, so finishRefresh runs after both success and failure
            // unless the caller opts out.
            if (hasRefresh) mView?.finishRefresh()
        }
    }
}
