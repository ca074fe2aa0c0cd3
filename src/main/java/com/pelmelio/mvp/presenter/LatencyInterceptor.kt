/*
 * Times each OkHttp request across chain.proceed and logs its URL with the elapsed milliseconds,
 * returning the response unchanged.
 */
package com.pelmelio.mvp.presenter

import okhttp3.Interceptor
import okhttp3.Response
import com.orhanobut.logger.Logger

class LatencyInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val startTime = System.nanoTime()
        val response = chain.proceed(chain.request())
        val endTime = System.nanoTime()

        val delayMs = (endTime - startTime) / 1_000_000
        Logger.d("API地址:${chain.request().url},延迟:${delayMs}ms")
        return response
    }

}
