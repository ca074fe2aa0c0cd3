/*
 * Network layer: the ApiResponse envelope, ApiException turning any throwable into a
 * RespException, the Retrofit services, and ApiServicePoint. ApiServicePoint builds one Retrofit
 * per base URL on a single shared OkHttp client. Calls mark themselves with tag headers through
 * @Headers. The client's first interceptor reads and strips those tags, moves dynamic-URL calls
 * onto the stored base URL and adds Authorization unless the auth tag is present;
 * LatencyInterceptor runs after it.
 */
package com.pelmelio.net

import com.pelmelio.app.ENV
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.helper.UserHelper
import com.pelmelio.mvp.presenter.LatencyInterceptor
import com.pelmelio.mvp.response.ApiBean
import com.pelmelio.mvp.response.ConfigBean
import com.pelmelio.mvp.response.ControlBean
import com.pelmelio.mvp.response.NoticeBean
import com.pelmelio.mvp.response.SubBean
import com.pelmelio.mvp.response.VersionBean
import com.pelmelio.utils.GsonUtils
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url
import java.io.IOException

/**
 * Envelope of every ApiService result; data is null when the body has none.
 */
data class ApiResponse<T>(val data: T?, val message: String?, val errors: Errors?) {
    data class Errors(
        val email: List<String>?,
        val password: List<String>?,
        val old_password: List<String>?,
        val new_password: List<String>?
    )
}

object ApiException {
    /** [message] carries the error body where the server sent one. */
    class RespException(val code: Int, override val message: String) : Exception(message)

    /**
     * Cases are checked in order. A RespException passes through. An HTTP error keeps its status
     * code and uses the error body text, or the exception's message when that body is missing or
     * empty. An IOException becomes code -1 with a fixed network text, and anything else becomes
     * -1 with its own message or a fixed text.
     */
    fun handleException(e: Throwable): RespException = when (e) {
        is RespException -> e
        is HttpException -> RespException(e.code(), e.response()?.errorBody()?.string()?.ifEmpty { null } ?: e.message())
        is IOException -> RespException(-1, "网络连接失败，请稍后重试")
        else -> RespException(-1, e.message ?: "请求失败，请稍后重试")
    }
}

/** Paths under the current base URL: the dynamic-URL tag points each call at it. */
interface ApiService {
    @Headers(ENV.API.INTERCEPTOR_HEADER_AUTH, ENV.API.INTERCEPTOR_HEADER_DYNAMIC_URL)
    @GET("api/v1/guest/comm/control")
    suspend fun control(): ApiResponse<ControlBean>

    @Headers(ENV.API.INTERCEPTOR_HEADER_AUTH, ENV.API.INTERCEPTOR_HEADER_DYNAMIC_URL)
    @GET("api/v1/guest/comm/config")
    suspend fun config(): ApiResponse<ConfigBean>

    @Headers(ENV.API.INTERCEPTOR_HEADER_DYNAMIC_URL)
    @GET("api/v1/user/getSubscribe")
    suspend fun sub(): ApiResponse<SubBean>

    @Headers(ENV.API.INTERCEPTOR_HEADER_DYNAMIC_URL)
    @GET("api/v1/user/notice/fetch")
    suspend fun notice(): ApiResponse<List<NoticeBean>>

    @Headers(ENV.API.INTERCEPTOR_HEADER_DYNAMIC_URL)
    @POST("api/v1/user/getQuickLoginUrl")
    suspend fun quickLoginUrl(@Body body: RequestBody): ApiResponse<String>

    @Headers(ENV.API.INTERCEPTOR_HEADER_DYNAMIC_URL)
    @POST("api/v1/user/update")
    suspend fun userUpdate(@Body body: RequestBody): ApiResponse<Boolean>

    @Headers(ENV.API.INTERCEPTOR_HEADER_DYNAMIC_URL)
    @POST("api/v1/user/changePassword")
    suspend fun changePwd(@Body body: RequestBody): ApiResponse<Boolean>

    @Headers(ENV.API.INTERCEPTOR_HEADER_DYNAMIC_URL)
    @GET("api/v1/user/app/version")
    suspend fun version(): ApiResponse<VersionBean>
}

interface ControlApiService {
    @Headers(ENV.API.INTERCEPTOR_HEADER_AUTH)
    @GET
    suspend fun controlData(@Url path: String): ApiBean
}

interface ControlSpareApiService {
    @Headers(ENV.API.INTERCEPTOR_HEADER_AUTH)
    @GET
    suspend fun controlData(@Url path: String): ApiBean
}

interface ControlLastApiService {
    @Headers(ENV.API.INTERCEPTOR_HEADER_AUTH)
    @GET
    suspend fun controlData(@Url path: String): ApiBean
}

class ApiServicePoint {
    /**
     * Each service gets its own Retrofit that shares the client and Gson. Retrofit rejects a base
     * URL whose path does not end in '/'.
     */
    private fun <T> create(baseUrl: String, service: Class<T>): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(GsonUtils.instance.gson))
        .build()
        .create(service)

    /**
     * Lazy, so each service is built on first use and then reused.
     */
    val apiService: ApiService by lazy { create("http://localhost/", ApiService::class.java) }
    val controlApiService by lazy { create(ENV.API.CONTROL_URL, ControlApiService::class.java) }
    val controlSpareApiService by lazy { create(ENV.API.CONTROL_SPARE_URL, ControlSpareApiService::class.java) }
    val controlLastApiService by lazy { create(ENV.API.CONTROL_LAST_URL, ControlLastApiService::class.java) }

    /** One client for every presenter: they share its connections and threads. */
    private companion object {
        private val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // headers() returns every value under the tag name, so one call can carry several
                // tags.
                val tags = request.headers(ENV.API.INTERCEPTOR_HEADER_TAG_NAME)
                // The tag header is dropped, so it never reaches the server.
                val builder = request.newBuilder().removeHeader(ENV.API.INTERCEPTOR_HEADER_TAG_NAME)
                if (ENV.API.INTERCEPTOR_HEADER_TAG_VALUE_DYNAMIC_URL in tags) {
                    val query = request.url.encodedQuery?.let { "?$it" } ?: ""
                    // Keeps the path and query and replaces the rest with the stored base URL,
                    // minus its trailing '/'. toHttpUrl throws IllegalArgumentException when that
                    // base is empty or not an http(s) URL.
                    builder.url((ConfigHelper.instance.baseUrl.trimEnd('/') + request.url.encodedPath + query).toHttpUrl())
                }
                if (ENV.API.INTERCEPTOR_HEADER_TAG_VALUE_AUTH !in tags) {
                    // header() replaces any existing Authorization value. When signed out, the
                    // stored string is empty and is sent as such.
                    builder.header("Authorization", UserHelper.instance.auth)
                }
                chain.proceed(builder.build())
            }
            .addInterceptor(LatencyInterceptor())
            .build()
    }
}
