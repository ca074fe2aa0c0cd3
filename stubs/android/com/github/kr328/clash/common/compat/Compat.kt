// Stand-in for the proxy engine's common compat helpers.
package com.github.kr328.clash.common.compat

import android.app.Application
import android.content.Context
import android.text.Spanned
import androidx.core.text.HtmlCompat

fun getCurrentProcessName(context: Context): String = Application.getProcessName() ?: context.packageName

fun String.fromHtmlCompat(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
