// Stand-in for the proxy engine's logger: writes to Android's log.
package com.github.kr328.clash.common.log

object Log {
    fun d(message: String) = android.util.Log.d("ClashEngine", message)

    fun w(message: String, throwable: Throwable? = null) = android.util.Log.w("ClashEngine", message, throwable)
}
