/*
 * Helpers that HomePresenter builds on. They provide an HTTP client for probing subscription URLs,
 * a callback that races those probes, and a reporter that turns profile fetch progress into
 * loading text. They also provide a suspend bridge for activity results and TipsDialog builders.
 * Many read the presenter's mView or mContext, so they assume it is still bound to a live screen.
 */
package com.pelmelio.mvp.presenter

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import com.github.kr328.clash.core.model.FetchStatus
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.remote.IProfileManager
import com.pelmelio.app.apiSplicingSubUrl
import com.pelmelio.app.getAsString
import com.pelmelio.app.handleSubUrlFlag
import com.pelmelio.bianyun.R
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.utils.ActivityResultLifecycle
import com.pelmelio.utils.withClash
import com.pelmelio.utils.withProfile
import com.pelmelio.view.TipsDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Connect and read each give up after 10 seconds, which bounds how long one call can wait.
 */
internal fun HomePresenter.buildClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .build()

/** Shows the fetch progress of a profile in the loading dialog. */
internal fun HomePresenter.processingStatus(): suspend (FetchStatus) -> Unit = { status ->
    val text = when (status.action) {
        // The when is an expression over the enum, so it must list every Action. Progress 2 of 5
        // is shown as (2/5) after the text.
        FetchStatus.Action.FetchConfiguration -> "正在下载配置文件"
        FetchStatus.Action.FetchProviders -> "正在下载外部资源"
        FetchStatus.Action.Verifying -> "正在校验配置文件"
    }
    withContext(Dispatchers.Main) { mView?.showLoading("$text（${status.progress}/${status.max}）") }
}

/** The first subscription URL that answers wins and the other calls are cancelled; when all fail, the base URL's is used. */
internal fun asyncCallback(latch: CountDownLatch, hasSuccess: AtomicBoolean, presenter: HomePresenter, calls: List<Call>) =
    object : Callback {
        // Every call counts the latch down once, whether it fails, answers, or was cancelled by
        // the winner.
        override fun onFailure(call: Call, e: IOException) = done(call, false)

        // Only a 2xx answer counts as success. use closes the body, which is never read.
        override fun onResponse(call: Call, response: Response) = response.use { done(call, it.isSuccessful) }

        // Locking on hasSuccess makes the check-and-set and the last-failure test one step, so two
        // answers can't both win. The fallback runs only when the failure that brings the count to
        // 0 arrives with no winner yet, for example the third of three failed probes.
        private fun done(call: Call, success: Boolean) = synchronized(hasSuccess) {
            latch.countDown()
            if (success && !hasSuccess.get()) {
                hasSuccess.set(true)
                calls.filter { it != call }.forEach { it.cancel() }
                // The winner is passed on as its full request URL, query included.
                presenter.sub(call.request().url.toString())
            } else if (latch.count == 0L && !hasSuccess.get()) {
                presenter.sub(ConfigHelper.getInstance().baseUrl.apiSplicingSubUrl().handleSubUrlFlag())
            }
        }
    }

/**
 * Returns a suspending step that registers a result launcher under key for the given lifecycle,
 * runs start, launches with input and resumes with the contract's output. mContext must be a
 * ComponentActivity, or the cast throws.
 */
internal fun <I, O> HomePresenter.startActivityForResultBlock(
    key: String,
    contract: ActivityResultContract<I, O>,
    input: I,
): suspend (ActivityResultLifecycle, () -> Unit) -> O = { lifecycle, start ->
    suspendCoroutine { continuation ->
        val launcher = (mContext as ComponentActivity).activityResultRegistry
            .register(key, lifecycle, contract) { continuation.resume(it) }
        start()
        launcher.launch(input)
    }
}

/**
 * If patchMode throws, the view is not told of a mode change.
 */
internal suspend fun HomePresenter.changeModeTask(mode: TunnelState.Mode) {
    withClash { patchMode(mode) }
    mView?.onChangeMode()
}

internal fun HomePresenter.getSubStatus(showLoading: Boolean): () -> Unit = {
    if (showLoading) mView?.showLoading(R.string.please_wait.getAsString())
}

/**
 * Retry calls getSub again with loading shown.
 */
internal fun HomePresenter.getSubErrorDialog(e: Exception): TipsDialog.() -> Unit = {
    title("获取订阅失败")
    content(e.message ?: "")
    positive("重试", listener = { getSub(true) })
    negative("取消")
}

private fun refusal(message: String): TipsDialog.() -> Unit = {
    title("提示")
    content(message)
    positive("好的")
    hideNegative()
}

/**
 * Each read builds a fresh one-button dialog; the three differ only in their message.
 */
internal val HomePresenter.startClashNoPlan get() = refusal("您还没有可用的套餐，请先购买套餐")

internal val HomePresenter.startClashExpired get() = refusal("您的套餐已过期，请续费后使用")

internal val HomePresenter.startClashTraffic get() = refusal("您的流量已用尽，请重置流量或续费后使用")

/**
 * Confirming fetches the subscription with loading shown.
 */
internal fun startClashImport(presenter: HomePresenter): TipsDialog.() -> Unit = {
    title("提示")
    content("尚未导入节点，是否立即导入？")
    positive("导入", listener = { presenter.getSub(true) })
    negative("取消")
}

/**
 * subProfileUpdate runs inside withProfile, with the progress reporter that withProcessing hands
 * in.
 */
internal suspend fun HomePresenter.subLoader(url: String) = withProcessing { status ->
    withProfile { subProfileUpdate(url, mView, status) }
}

/** Fetches the profile, reporting each step, and returns once the fetch has ended. */
internal suspend fun IProfileManager.subProfileStatus(uuid: UUID, status: suspend (FetchStatus) -> Unit) = commit(uuid, status)
