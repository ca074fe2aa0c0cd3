/*
 * Groups app-wide constants into nested objects: app flags and version numbers, billing-period
 * keys with their labels, MMKV keys, API endpoints and interceptor header tags, and an error code.
 * Some APP values are getters that re-read ConfigHelper's control data on every access. The folder
 * paths are computed once, when APP is first touched, and they need MyApp.context to be set by
 * then.
 */
package com.pelmelio.app

import com.pelmelio.helper.ConfigHelper
import com.pelmelio.utils.Des3Utils

object ENV {
    object APP {

        const val PERMANENT = true

        /**
         * Read by MyApp's log adapter; while this is false, isLoggable rejects every message, so
         * Logger prints nothing.
         */
        const val IS_DEBUG = false

        const val APPLICATION_ID = "com.pelmelio.bianyun"
        const val VERSION_NAME = "1.2.9"
        const val VERSION_CODE = 129

        const val NODE_DELAY_SHOW_VALUE = 0
        const val NODE_DELAY_SHOW_SIGNAL = 1

        /**
         * A getter rather than a stored value, so each read sees the current control data; if
         * controlData, nodeDelayShow or type is null, it yields NODE_DELAY_SHOW_VALUE, which is 0.
         */
        val NODE_DELAY_SHOW_TYPE: Int
            get() = ConfigHelper.instance.controlData?.nodeDelayShow?.type ?: NODE_DELAY_SHOW_VALUE

        /**
         * Same fallback pattern: without control data, the best threshold is 1000 and the good one
         * below is 2000.
         */
        val SIGNAL_LEVEL_BEST: Int
            get() = ConfigHelper.instance.controlData?.nodeDelayShow?.colorBest ?: 1000

        val SIGNAL_LEVEL_GOOD: Int
            get() = ConfigHelper.instance.controlData?.nodeDelayShow?.colorGood ?: 2000

        /**
         * Evaluated once, when ENV.APP is first initialized; touching any of these paths before
         * MyApp.onCreate assigns context throws, because context is lateinit.
         */
        val OKHTTP_CACHE_FOLDER = MyApp.context.cacheDir.absolutePath + "/okhttp_cache/"

        val MMKV_CACHE_FOLDER = MyApp.context.filesDir.absolutePath + "/mmkv_cache/"

        val UPDATE_APK_CACHE_FOLDER = MyApp.context.externalCacheDir?.absolutePath + "/update_apk_cache"
    }

    /**
     * Each *_KEY has a matching *_TEXT that holds its Chinese display label; for example,
     * "month_price" pairs with "月付".
     */
    object DICT {

        const val ONETIME_PRICE_KEY = "onetime_price"
        const val MONTH_PRICE_KEY = "month_price"
        const val QUARTER_PRICE_KEY = "quarter_price"
        const val HALF_YEAR_PRICE_KEY = "half_year_price"
        const val YEAR_PRICE_KEY = "year_price"
        const val TWO_YEAR_PRICE_KEY = "two_year_price"
        const val THREE_YEAR_PRICE_KEY = "three_year_price"
        const val RESET_PRICE_KEY = "reset_price"

        const val ONETIME_PRICE_TEXT = "一次性"
        const val MONTH_PRICE_TEXT = "月付"
        const val QUARTER_PRICE_TEXT = "季付"
        const val HALF_YEAR_PRICE_TEXT = "半年付"
        const val YEAR_PRICE_TEXT = "年付"
        const val TWO_YEAR_PRICE_TEXT = "两年付"
        const val THREE_YEAR_PRICE_TEXT = "三年付"
        const val RESET_PRICE_TEXT = "流量重置包"
    }

    object MMKV {

        const val AUTH_DATA = "auth_data"
        const val API_DATA = "api_data"
        const val CONTROL_DATA = "control_data"

        const val CONTROL_URL = "control_url"
        const val BASE_URL = "base_url"
        const val IS_ADMIN = "is_admin"

        const val TOKEN = "token"
        const val SUB_URL = "sub_url"
        const val SUB = "sub"
        const val INFO = "info"
        const val APP_URL = "app_url"

        const val FIRST_START = "first_start"
        const val LAST_LOGGED_EMAIL = "last_logged_email"
    }

    object API {

        /**是否是 xboard 项目*/
        const val IS_XBOARD = true

        /**
         * Both values come from the same decrypted string, split by urlSubDomain and urlSubPath;
         * all of these vals are computed once, when ENV.API initializes.
         */
        val CONTROL_URL = urlSubDomain(Des3Utils.decrypt("8oEYTea931MCGJZ08IJU3GUYf8pIgNY9g9H8jaLxxaFW13UPQrD/tFkyemF/UAyIbT+EpgaD2bQ="))
        val CONTROL_SUFFIX = urlSubPath(Des3Utils.decrypt("8oEYTea931MCGJZ08IJU3GUYf8pIgNY9g9H8jaLxxaFW13UPQrD/tFkyemF/UAyIbT+EpgaD2bQ="))

        val CONTROL_SPARE_URL = urlSubDomain(Des3Utils.decrypt(""))
        val CONTROL_SPARE_SUFFIX = urlSubPath(Des3Utils.decrypt(""))

        val CONTROL_LAST_URL = urlSubDomain(Des3Utils.decrypt(""))
        val CONTROL_LAST_SUFFIX = urlSubPath(Des3Utils.decrypt(""))

        const val BASE_URL_PREFIX = "/api/v1"

        const val INTERCEPTOR_HEADER_TAG_NAME = "interceptor_tag"
        const val INTERCEPTOR_HEADER_TAG_VALUE_AUTH = "no_auth"
        const val INTERCEPTOR_HEADER_TAG_VALUE_DYNAMIC_URL = "dynamic_url"
        /**
         * Joins the tag name and value with a colon, giving "interceptor_tag:no_auth" and
         * "interceptor_tag:dynamic_url".
         */
        const val INTERCEPTOR_HEADER_AUTH = "$INTERCEPTOR_HEADER_TAG_NAME:$INTERCEPTOR_HEADER_TAG_VALUE_AUTH"
        const val INTERCEPTOR_HEADER_DYNAMIC_URL = "$INTERCEPTOR_HEADER_TAG_NAME:$INTERCEPTOR_HEADER_TAG_VALUE_DYNAMIC_URL"
    }

    object ERROR {
        /**
         * Equals the HTTP 403 Forbidden status.
         */
        const val AUTH_FAILED = 403
    }
}
