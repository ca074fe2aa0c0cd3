/*
 * Finds a working API base address at startup and then loads control data through it. api() asks
 * the primary control service for a list of addresses; on error it falls back to apiSpare() when a
 * spare URL is set, and apiSpare() falls back to apiLast() when a last URL is set. Each successful
 * control fetch saves its control URL and data, then hands the address list to asyncRequest, which
 * sends the config request to every address at once. The first address whose response carries data
 * is saved as the base URL and triggers control(). When all addresses fail, the view gets an API
 * error instead.
 */
package com.pelmelio.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.pelmelio.app.ENV
import com.pelmelio.app.getAsString
import com.pelmelio.bianyun.R
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.helper.UserHelper
import com.pelmelio.mvp.contract.BootContract
import com.pelmelio.mvp.response.ApiBean
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse
import com.pelmelio.utils.GsonUtils
import com.pelmelio.utils.base64DecodeToString
import com.orhanobut.logger.Logger
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class BootPresenter(view: BootContract.View) : BootContract.Presenter(view) {
    /**
     * Appended to each address before the config request, and stripped out again when the winning
     * URL is saved or logged.
     */
    private val requestPath = "/api/v1/guest/comm/config"
    /**
     * Built once and shared by every racing call, so all of them pass through the same timing
     * interceptor.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val startTime = System.nanoTime()
                    val response = chain.proceed(chain.request())
                    val endTime = System.nanoTime()
                    // Elapsed nanoseconds divided by 1_000_000 give milliseconds, so 250_000_000
                    // ns logs as 250ms; removing the config path leaves only the base address in
                    // the log.
                    Logger.d("API地址:${chain.request().url.toString().replace(requestPath, "")},延迟:${(endTime - startTime) / 1_000_000}ms")
                    return response
                }
            })
            .build()
    }

    /**
     * The request URL is host plus requestPath, so removing requestPath leaves just the host to
     * save. Only the first valid response reaches this method, because of the compareAndSet guard
     * in asyncRequest.
     */
    private fun requestApiSuccess(controlUrl: String) {
        val baseUrl = controlUrl.replace(requestPath, "")
        ConfigHelper.instance.saveBaseUrl(baseUrl)
        control()
    }

    /**
     * A body counts as valid only when it parses as ApiResponse<ApiBean> with non-null data. A
     * body that is not JSON makes fromJson throw, and the catch in onResponse handles that.
     */
    private fun validateResponse(response: String): Boolean {
        return GsonUtils.instance.gson.fromJson<ApiResponse<ApiBean>>(response, object : TypeToken<ApiResponse<ApiBean>>() {}.type).data != null
    }

    private fun asyncRequest(items: List<String>) {
        CoroutineScope(Dispatchers.Main).launch(coroutineContext) {
            try {
                withContext(Dispatchers.IO) {
                    // Callbacks on OkHttp threads can read this list while the loop is still
                    // adding calls, so it uses a copy-on-write list.
                    val requestList = CopyOnWriteArrayList<Call>()
                    val isAnySuccess = AtomicBoolean(false)
                    // Holds one count per address, and each callback counts down before it checks
                    // anything. The callback that brings the count to 0 is the last to finish, and
                    // only that one may report an error. Callers reject empty lists, so the count
                    // starts above 0.
                    val latch = CountDownLatch(items.size)
                    for (item in items) {
                        // Entries that contain "http" are used as they are. Any other entry is
                        // treated as Base64, decoded and trimmed before the path is added.
                        val url = (if (item.contains("http")) {
                            item
                        } else {
                            item.base64DecodeToString().trim()
                        }) + requestPath
                        val request = Request.Builder()
                            .url(url)
                            .header("User-Agent", "Pelmelio/${getAsString(R.string.release_name)}")
                            .build()
                        val call = client.newCall(request)
                        requestList.add(call)
                        // enqueue returns at once and every outcome arrives on OkHttp's threads,
                        // so success and failure are decided inside these callbacks.
                        call.enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                e.printStackTrace()
                                try {
                                    latch.countDown()
                                    // Cancelled losing calls also land here once a winner exists.
                                    // They still count down, but isAnySuccess is true, so they
                                    // raise no error.
                                    if (latch.count == 0L && !isAnySuccess.get()) {
                                        requestApiErrorTips()
                                    }
                                } catch (e: Exception) {
                                }
                            }

                            override fun onResponse(call: Call, response: Response) {
                                try {
                                    latch.countDown()
                                    response.use { response ->
                                        if (response.isSuccessful) {
                                            val body = response.body!!.string()
                                            if (validateResponse(body)) {
                                                // compareAndSet lets exactly one valid response win,
                                                // even if several arrive together. Only that winner
                                                // saves the base URL and cancels the other calls.
                                                if (isAnySuccess.compareAndSet(false, true)) {
                                                    requestApiSuccess(call.request().url.toString())
                                                    // 筛选出不等于 call 且未取消的请求
                                                    val calls = requestList.filter { other ->
                                                        other != call && !other.isCanceled()
                                                    }
                                                    for (other in calls)
                                                        other.cancel()
                                                }
                                            } else {
                                                // A successful HTTP status whose body has no data is
                                                // treated like a failed address.
                                                if (latch.count == 0L && !isAnySuccess.get()) {
                                                    requestApiErrorTips()
                                                }
                                            }
                                        } else {
                                            if (latch.count == 0L && !isAnySuccess.get()) {
                                                requestApiErrorTips()
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A body that cannot be read or parsed counts as a failed
                                    // mirror too.
                                    if (latch.count == 0L && !isAnySuccess.get()) {
                                        requestApiErrorTips()
                                    }
                                }
                            }
                        })
                    }
                    // Blocks this IO thread for up to 30 seconds while the callbacks run. The
                    // result of await is ignored, because success and error are reported from the
                    // callbacks.
                    latch.await(30, TimeUnit.SECONDS)
                }
            } catch (e: Exception) {
                //请求异常
                requestApiErrorTips()
            }
        }
    }

    /**
     * Callbacks run on background threads, so this moves the error report to the main thread
     * before it reaches the view.
     */
    private fun requestApiErrorTips() {
        CoroutineScope(Dispatchers.Main).launch(coroutineContext) {
            try {
                mView?.onApiError(ApiException.handleException(UnknownError()))
            } catch (e: Exception) {
                mView?.onApiError(ApiException.handleException(e))
            }
        }
    }

    override fun api() {
        executeAnyRequest(request =  {
            controlApiService.controlData(ENV.API.CONTROL_SUFFIX)
        }, successAction = {
            if (it?.api.isNullOrEmpty()) {
                // Throws when the address list is null or empty, so asyncRequest is never started
                // with zero addresses.
                throw NoSuchElementException()
            }
            ConfigHelper.instance.saveControlUrl(ENV.API.CONTROL_URL + ENV.API.CONTROL_SUFFIX)
            ConfigHelper.instance.saveApiData(it)
            it?.api?.let { asyncRequest(it) }
        }, errorAction = {
            if(ENV.API.CONTROL_SPARE_URL.isNotEmpty()){
                // Primary control error: try the spare service if one is configured, otherwise
                // report to the view.
                apiSpare()
            }else{
                mView?.onApiError(it)
            }
        })
    }
    /**
     * Last step of the fallback chain, so its errors go straight to the view.
     */
    override fun apiLast() {
        executeAnyRequest(request =  {
            controlLastApiService.controlData(ENV.API.CONTROL_LAST_SUFFIX)
        }, successAction = {
            if (it?.api.isNullOrEmpty()) {
                throw NoSuchElementException()
            }
            ConfigHelper.instance.saveControlUrl(ENV.API.CONTROL_LAST_URL + ENV.API.CONTROL_LAST_SUFFIX)
            ConfigHelper.instance.saveApiData(it)
            it?.api?.let { asyncRequest(it) }
        }, errorAction = {
            mView?.onApiError(it)
        })
    }
    override fun apiSpare() {
        executeAnyRequest(request =  {
            controlSpareApiService.controlData(ENV.API.CONTROL_SPARE_SUFFIX)
        }, successAction = {
            if (it?.api.isNullOrEmpty()) {
                throw NoSuchElementException()
            }
            ConfigHelper.instance.saveControlUrl(ENV.API.CONTROL_SPARE_URL + ENV.API.CONTROL_SPARE_SUFFIX)
            ConfigHelper.instance.saveApiData(it)
            it?.api?.let { asyncRequest(it) }
        }, errorAction = {
            if(ENV.API.CONTROL_LAST_URL.isNotEmpty()){
                // Spare control error: try the last service if one is configured, otherwise report
                // to the view.
                apiLast()
            }else{
                mView?.onApiError(it)
            }
        })
    }

    override fun checkLogin() {
        // The user counts as logged in when the stored auth value is non-empty.
        mView?.onCheckLogin(UserHelper.instance.auth.isNotEmpty())
    }

    /**
     * Called from requestApiSuccess after the winning base URL has been saved.
     */
    override fun control() {
        executeRequest(request = {
            apiService.control()
        }, successAction = {
            mView?.onControl(it)
        }, errorAction = {
            mView?.onControlError(it)
        }, finishAction = {
            mView?.onControl(null)
        })
    }
}
