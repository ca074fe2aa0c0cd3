/*
 * Singleton over the default MMKV store for app config: control and API data are kept as Gson
 * JSON, and the URLs as plain strings. Each getter reads the store again, so a value saved
 * elsewhere shows on the next read; nothing is cached in memory.
 */
package com.pelmelio.helper

import com.pelmelio.app.ENV
import com.pelmelio.mvp.response.ApiBean
import com.pelmelio.mvp.response.ControlBean
import com.pelmelio.utils.GsonUtils
import com.tencent.mmkv.MMKV

class ConfigHelper private constructor() {
    val controlData: ControlBean?
        get() = read(ENV.MMKV.CONTROL_DATA, ControlBean::class.java)

    fun saveControlData(bean: ControlBean?) = write(ENV.MMKV.CONTROL_DATA, bean)

    val apiData: ApiBean?
        get() = read(ENV.MMKV.API_DATA, ApiBean::class.java)

    fun saveApiData(bean: ApiBean?) = write(ENV.MMKV.API_DATA, bean)

    /**
     * Empty when no base URL is stored; request rewriting and the fallback subscription URL both
     * build on this value.
     */
    val baseUrl: String
        get() = MMKV.defaultMMKV().decodeString(ENV.MMKV.BASE_URL) ?: ""

    fun saveBaseUrl(url: String) = MMKV.defaultMMKV().encode(ENV.MMKV.BASE_URL, url)

    val controlUrl: String
        get() = MMKV.defaultMMKV().decodeString(ENV.MMKV.CONTROL_URL) ?: ""

    fun saveControlUrl(url: String) = MMKV.defaultMMKV().encode(ENV.MMKV.CONTROL_URL, url)

    val subUrl: String
        get() = MMKV.defaultMMKV().decodeString(ENV.MMKV.SUB_URL) ?: ""

    fun saveSubUrl(url: String) = MMKV.defaultMMKV().encode(ENV.MMKV.SUB_URL, url)

    val appUrl: String?
        get() = MMKV.defaultMMKV().decodeString(ENV.MMKV.APP_URL)

    companion object {
        @JvmField
        val instance = ConfigHelper()

        fun getInstance() = instance

        // Returns null when the key holds no string. UserHelper shares read and write through its
        // imports.
        internal fun <T> read(key: String, cls: Class<T>): T? =
            MMKV.defaultMMKV().decodeString(key)?.let { GsonUtils.instance.gson.fromJson(it, cls) }

        internal fun write(key: String, value: Any?) =
            MMKV.defaultMMKV().encode(key, value?.let { GsonUtils.instance.gson.toJson(it) })
    }
}
