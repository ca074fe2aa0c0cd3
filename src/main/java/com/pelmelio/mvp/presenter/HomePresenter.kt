/*
 * Runs the home screen's actions. It reads the active profile and the Clash proxy and tunnel
 * state, calls the API for config, notices, quick-login links and subscription data, and starts
 * the VPN service, reporting each result to mView. Each action starts its own coroutine, so calls
 * do not wait on one another. getSub stores the subscription and then, based on
 * controlData.subUrlSource, either passes one URL to sub or sends a batch of URLs through
 * asyncRequest. startClash checks the stored subscription and imported profile before the service
 * is started.
 */
package com.pelmelio.mvp.presenter

import android.app.Activity
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.FetchStatus
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.pelmelio.app.apiSplicingSubUrl
import com.pelmelio.app.getAsRequestBody
import com.pelmelio.app.getAsString
import com.pelmelio.app.handleSubUrlFlag
import com.pelmelio.bianyun.R
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.helper.UserHelper
import com.pelmelio.mvp.contract.HomeContract
import com.pelmelio.mvp.request.QuickLoginRequest
import com.pelmelio.utils.ActivityResultLifecycle
import com.pelmelio.utils.DateUtils
import com.pelmelio.utils.base64DecodeToString
import com.pelmelio.utils.startClashService
import com.pelmelio.utils.withClash
import com.pelmelio.utils.withProfile
import com.pelmelio.view.TipsDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import com.orhanobut.logger.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class HomePresenter(view: HomeContract.View) : HomeContract.Presenter(view) {
    // 用于异步回调结果
    private val nextRequestKey = AtomicInteger(0)
    /**
     * Built by buildClient on first use, then reused for every call that asyncRequest enqueues.
     */
    internal val client: OkHttpClient by lazy { buildClient() }

    /**
     * Passes processingStatus() into the task. Any Exception the task throws is printed and
     * swallowed, so the caller never sees a failure.
     */
    internal suspend fun withProcessing(
        executeTask: suspend (suspend (FetchStatus) -> Unit) -> Unit,
    ) = try {
        executeTask(processingStatus())
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // 异步请求地址
    private fun asyncRequest(urls: List<String>) {
        // Runs on Main with the presenter's coroutineContext added; only the loop that builds and
        // enqueues requests moves to IO.
        CoroutineScope(Dispatchers.Main).launch(coroutineContext) {
            try {
                withContext(Dispatchers.IO) {
                    // The latch counts one per URL. The same latch, hasSuccess flag and shared
                    // call list are passed to every callback.
                    val latch = CountDownLatch(urls.size)
                    val hasSuccess = AtomicBoolean()
                    val calls = mutableListOf<Call>()

                    for (url in urls) { // 这里的url即你返回的所有应该处理的数组了
                        // 非http开头的地址为base64编码
                        val subUrl = if (!url.startsWith("http")) url.base64DecodeToString().trim() else url
                        val request =
                            Request.Builder()
                                .url(subUrl.apiSplicingSubUrl().handleSubUrlFlag())
                                .header("User-Agent", "Pelmelio/" + R.string.release_name.getAsString())
                                .build()
                        // enqueue returns at once, so the IO block ends as soon as every call is
                        // queued, without waiting for any response.
                        val call = client.newCall(request)
                        calls.add(call)
                        call.enqueue(asyncCallback(latch, hasSuccess, this@HomePresenter, calls))
                    }
                }
            } catch (e: Exception) {
                // Reached if building or queueing a request throws, for example when OkHttp
                // rejects a malformed URL; it then falls back to the subscription built from
                // baseUrl.
                sub(ConfigHelper.getInstance().baseUrl.apiSplicingSubUrl().handleSubUrlFlag())
            }
        }
    }

    /**
     * Switches to Main, takes a fresh key, and returns whatever ActivityResultLifecycle().use
     * produces for the block built with that key.
     */
    private suspend fun <I, O> startActivityForResult(
        contracts: ActivityResultContract<I, O>,
        input: I,
    ): O =
        withContext(Dispatchers.Main) {
            // 同时用于结果回调分发的key
            val key = nextRequestKey.getAndIncrement().toString()

            ActivityResultLifecycle().use(startActivityForResultBlock(key, contracts, input))
        }

    override fun availability() {
        launch {
            val profile = withProfile {
                queryActive()
            }
            // Reports true only when an active profile exists, is imported and has a non-empty
            // source; a null profile gives false.
            mView?.availability(profile?.imported == true && profile.source.isNotEmpty())
        }
    }

    override fun changeMode(mode: TunnelState.Mode){
        launch {
            changeModeTask(mode)
        }
    }

    override fun checkSub() {
        launch {
            val active = withProfile {
                queryActive()
            }
            val sub = UserHelper.getInstance().sub
            if (sub == null || sub.plan_id == null) {
                return@launch
            }
            // expired_at is in seconds and is scaled to milliseconds, so 1700000000 becomes
            // 1700000000000. A missing value becomes 0, which is always in the past, so the check
            // stops here.
            val deadline = (UserHelper.getInstance().sub?.expired_at?: 0L) * 1000
            if (deadline < DateUtils.currentTimeMillis()) {
                // 套餐已过期
                return@launch
            }
            // The subscription is fetched, with loading shown, only when the plan is valid and no
            // imported profile is active.
            if (active == null || !active.imported) {
                getSub(true)
            }
        }
    }

    override fun clashInfo() {
        launch {
            val group = withClash { queryGroupNames(Clash.ProxyState.Selectable) } ?: return@launch
            val groupProxy = withClash { queryGroup(group, ProxySort.Delay) }
            // Finds the entry that the group has selected. If that entry is itself a group, the
            // nested group is queried and the label becomes outer(inner); for example, "Auto"
            // selecting "HK1" gives "Auto(HK1)". Otherwise the outer group is reported with its
            // own selection.
            groupProxy.proxies.forEach {
                if (it.name == groupProxy.now) {
                    if (it.type.group) {
                        // Declared as a nullable var because it is assigned inside the withClash
                        // lambda.
                        var now: ProxyGroup? = null
                        withClash { now = queryGroup(groupProxy.now, ProxySort.Delay) }
                        now?.let {
                            val nowName = groupProxy.now + if (it.now.isNotEmpty()) "(${it.now})" else ""
                            mView?.onClashInfo(it, nowName)
                        }
                    } else {
                        mView?.onClashInfo(groupProxy, groupProxy.now)
                    }
                }
            }
        }
    }

    override fun clashMode() {
        launch {
            val mode = withClash { queryTunnelState() }.mode
            mView?.onClashMode(mode)
        }
    }

    override fun config() {
        executeRequest(
            showDefaultLoading = true,
            requestTask = { apiService.config() },
            successTask = { mView?.onConfig(it) },
            errorTask = { mView?.onConfigError(it) },
        )
    }

    override fun getSub(showLoading:Boolean) {
        executeRequest(
            requestTask = { apiService.sub() },
            startTask = getSubStatus(showLoading),
            successTask = {
                UserHelper.getInstance().saveSub(it)
                val subUrlSource = ConfigHelper.getInstance().controlData?.subUrlSource
                if (subUrlSource == 1) {
                    // Sources 1 and any unlisted value, including null, both use the panel's
                    // subscribe_url; only 2 and 3 build the URL from API addresses.
                    sub(it.subscribe_url.handleSubUrlFlag())
                    Logger.d("订阅来源:1，从面板获取")
                } else if (subUrlSource == 2) {
                    sub(ConfigHelper.getInstance().baseUrl.apiSplicingSubUrl().handleSubUrlFlag())
                    Logger.d("订阅来源:2，从当前app检测后的api做拼接")
                } else if (subUrlSource == 3) {
                    Logger.d("订阅来源:3，将打包地址中的多个api拼接后做检测")
                    val list = ConfigHelper.getInstance().apiData?.api
                    // A null or empty API list falls back to the single baseUrl subscription, just
                    // as source 2 does.
                    if (list.isNullOrEmpty()) {
                        sub(ConfigHelper.getInstance().baseUrl.apiSplicingSubUrl().handleSubUrlFlag())
                    } else {
                        asyncRequest(list)
                    }
                } else {
                    Logger.d("订阅来源:其他，从面板获取")
                    sub(it.subscribe_url.handleSubUrlFlag())
                }
            },
            errorTask = {
                mView?.dismissLoading()
                with(mContext as Activity) {
                    // mContext must be an Activity here; the cast throws otherwise.
                    TipsDialog(this).show(getSubErrorDialog(it))
                }
            },
        )
    }

    override fun notice() {
        executeRequest(
            requestTask = { apiService.notice() },
            successTask = { mView?.onNotice(it) },
            errorTask = { mView?.onNoticeError(it) },
        )
    }

    override fun quickLoginUrl(request: QuickLoginRequest) {
        executeRequest(
            showDefaultLoading = true,
            requestTask = {
                apiService.quickLoginUrl(request.getAsRequestBody())
            },
            successTask = { url ->
                mView?.onQuickLoginUrl(url.ifEmpty { ConfigHelper.getInstance().baseUrl })
            },
            errorTask = {
                mView?.onQuickLoginUrl(ConfigHelper.getInstance().baseUrl)
            },
        )
    }

    override fun startClash() {
        launch {
            val sub = UserHelper.getInstance().sub
            // The checks run in a fixed order: plan, expiry, traffic, then imported profile. The
            // first one that fails shows its dialog and ends the launch.
            if (sub == null || sub.plan_id == null) {
                with(mContext as Activity) {
                    TipsDialog(this).show(startClashNoPlan)
                }
                return@launch
            }
            val deadline = sub.expired_at
            // A null expired_at skips this check. A deadline equal to the current time gives 0,
            // which counts as expired.
            if (deadline != null && deadline * 1000 - DateUtils.currentTimeMillis() <= 0) {
                with(mContext as Activity) {
                    TipsDialog(this).show(startClashExpired)
                }
                return@launch
            }
            // Download plus upload. A missing transfer_enable counts as 0, so with d=0, u=0 the
            // test 0 >= 0 still blocks the start.
            val used = (sub.d ?: 0L) + (sub.u ?: 0L)
            if (used >= (sub.transfer_enable ?: 0L)) {
                with(mContext as Activity) {
                    TipsDialog(this).show(startClashTraffic)
                }
                return@launch
            }
            val active = withProfile {
                queryActive()
            }
            if (active == null || !active.imported) {
                with(mContext as Activity) {
                    TipsDialog(this).show(startClashImport(this@HomePresenter))
                }
                return@launch
            }

            // A null result ends here. A non-null intent is launched for a result, and on
            // RESULT_OK startClashService is called again.
            val intent = mContext?.startClashService() ?: return@launch
            try {
                val result = startActivityForResult(ActivityResultContracts.StartActivityForResult(), intent)
                if (result.resultCode == Activity.RESULT_OK) {
                    mContext?.startClashService()
                }
            } catch (e: Exception) {
                // Any failure while launching the intent or waiting for its result shows this
                // message instead of crashing.
                mView?.showError("无法启动 VPN 组件")
            }
        }
    }

    override fun sub(url: String) {
        // subLoader runs on IO. Loading is dismissed whether it succeeds or throws, and the
        // exception is printed, not rethrown.
        CoroutineScope(Dispatchers.Main).launch(coroutineContext) {
            try {
                withContext(Dispatchers.IO) {
                    subLoader(url)
                }
                mView?.dismissLoading()
            } catch (e: Exception) {
                mView?.dismissLoading()
                e.printStackTrace()
            }
        }
    }
}
