/*
 * Singleton that reads the signed-in user's data from the default MMKV store. The subscription is
 * kept as JSON through ConfigHelper's read and write, so it uses the same Gson mapping.
 */
package com.pelmelio.helper

import com.pelmelio.app.ENV
import com.pelmelio.helper.ConfigHelper.Companion.read
import com.pelmelio.helper.ConfigHelper.Companion.write
import com.pelmelio.mvp.response.SubBean
import com.tencent.mmkv.MMKV

class UserHelper private constructor() {
    /** The stored sign-in; "" when the user has none. */
    val auth: String
        get() = MMKV.defaultMMKV().decodeString(ENV.MMKV.AUTH_DATA) ?: ""

    val sub: SubBean?
        get() = read(ENV.MMKV.SUB, SubBean::class.java)

    fun saveSub(bean: SubBean?) = write(ENV.MMKV.SUB, bean)

    val admin: Boolean
        get() = MMKV.defaultMMKV().decodeBool(ENV.MMKV.IS_ADMIN)

    companion object {
        @JvmField
        val instance = UserHelper()

        fun getInstance() = instance
    }
}
