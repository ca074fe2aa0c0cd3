/*
 * Top-level helpers for resources, sizes, views, toasts, links, version checks, adapter
 * placeholders, subscription URLs and JSON request bodies. The resource and dp helpers read
 * through MyApp.context, so that context must be set before their first call. Several helpers come
 * as a Kotlin extension plus a plain function of the same name. The plain one carries @JvmName
 * because both would otherwise compile to one JVM signature, such as getAsColor(int).
 */
package com.pelmelio.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.kr328.clash.core.model.Proxy
import com.hjq.toast.Toaster
import com.pelmelio.bianyun.R
import com.pelmelio.helper.UserHelper
import com.pelmelio.utils.GsonUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** scheme://host[:port] of a URL; "" when it has none. */
fun urlSubDomain(url: String): String = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*").find(url)?.value ?: ""

/** What follows scheme://host[:port]. */
fun urlSubPath(url: String): String = url.removePrefix(urlSubDomain(url))

val Int.asColor: Int
    get() = ContextCompat.getColor(MyApp.context, this)

@JvmName("getAsColorOf")
fun getAsColor(id: Int): Int = id.asColor

fun Int.getAsString(): String = MyApp.context.getString(this)

@JvmName("getAsStringOf")
fun getAsString(id: Int): String = id.getAsString()

/**
 * Rounds to the nearest pixel: at density 2.75, 10 dp becomes 27.5 + 0.5 = 28 px.
 */
fun Int.getDp(): Int = (this * MyApp.context.resources.displayMetrics.density + 0.5f).toInt()

@JvmName("getDpOf")
fun getDp(value: Int): Int = value.getDp()

fun spaceView(width: Int, height: Int): View = Space(MyApp.context).apply { layoutParams = ViewGroup.LayoutParams(width, height) }

/**
 * Sets only the sizes passed and keeps the other one. The view must already have layout params,
 * and reassigning them asks for a new layout.
 */
fun View.setParams(width: Int? = null, height: Int? = null) {
    layoutParams = layoutParams.apply {
        width?.let { this.width = it }
        height?.let { this.height = it }
    }
}

/**
 * Swaps every URLSpan for one that keeps the same URL and range but draws without an underline.
 * The spans are fetched as an array first, so removing them inside the loop does not disturb it.
 */
fun removeLinksUnderline(textView: TextView) {
    val text = SpannableString(textView.text)
    for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
        val start = text.getSpanStart(span)
        val end = text.getSpanEnd(span)
        text.removeSpan(span)
        text.setSpan(object : URLSpan(span.url) {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, start, end, 0)
    }
    // The TextView shows the change only once the rebuilt text is assigned back.
    textView.text = text
}

/**
 * These toast helpers all show the message the same way; only their names differ.
 */
@JvmName("toastSuccessOf")
fun toastSuccess(message: String) = Toaster.show(message)

fun String.toastSuccess() = toastSuccess(this)

fun toastError(message: String?) = Toaster.show(message)

fun toastInfo(message: String) = Toaster.show(message)

fun toastWarning(message: String) = Toaster.show(message)

/**
 * The new-task flag lets a non-Activity context start the browser. When no app handles the URL, an
 * error toast is shown instead of throwing.
 */
fun Context.openBrowserUrl(url: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        toastError("无法打开链接")
    }
}

@JvmName("openBrowserUrlOf")
fun openBrowserUrl(context: Context, url: String) = context.openBrowserUrl(url)

/** True when [remote] is a newer version than this app's. */
fun compareVersion(remote: String): Boolean {
    // Parts are compared as numbers, and a part that is missing or not a number counts as 0.
    // Remote 1.10 against local 1.9.3 gives 10 - 9 = 1 at the second part, so the result is true;
    // equal versions give false.
    val remoteParts = remote.split(".").map { it.toIntOrNull() ?: 0 }
    val localParts = ENV.APP.VERSION_NAME.split(".").map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(remoteParts.size, localParts.size)) {
        val diff = remoteParts.getOrElse(i) { 0 } - localParts.getOrElse(i) { 0 }
        if (diff != 0) return diff > 0
    }
    return false
}

/**
 * Unknown maps to null; any other type gives its enum name.
 */
fun proxyTypeToString(type: Proxy.Type): String? = if (type == Proxy.Type.Unknown) null else type.name

/**
 * Both placeholder helpers install a centered TextView, padded 40 dp above and below, as the
 * adapter's empty view. They differ only in text color.
 */
fun BaseQuickAdapter<*, *>.setEmptyView(text: String) = setEmptyView(stateView(text, R.color.black_90a))

fun BaseQuickAdapter<*, *>.setErrorView(text: String) = setEmptyView(stateView(text, R.color.black_6))

private fun BaseQuickAdapter<*, *>.stateView(text: String, color: Int) = TextView(context).apply {
    this.text = text
    gravity = Gravity.CENTER
    setTextColor(color.asColor)
    setPadding(0, 40.getDp(), 0, 40.getDp())
}

/** The panel's subscription URL on this base URL, for the stored user's token. */
fun String.apiSplicingSubUrl(): String =
    trimEnd('/') + ENV.API.BASE_URL_PREFIX + "/client/subscribe?token=" + (UserHelper.instance.sub?.token ?: "")

/** Asks the panel for the engine's profile format. */
fun String.handleSubUrlFlag(): String = this + (if (contains("?")) "&" else "?") + "flag=clash"

/**
 * Serializes the object with the shared Gson into a UTF-8 JSON body, which the settings calls
 * post.
 */
fun Any.getAsRequestBody(): RequestBody =
    GsonUtils.instance.gson.toJson(this).toRequestBody("application/json; charset=utf-8".toMediaType())
