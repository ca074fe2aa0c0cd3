/*
 * Bodies the presenters serialize with getAsRequestBody for POST calls: the quick-login redirect,
 * reminder settings and the password change.
 */
package com.pelmelio.mvp.request

data class QuickLoginRequest(val redirect: String)

class UserUpdateRequest {
    var remind_expire: Int? = null
    var remind_traffic: Int? = null
}

data class ChangePwdRequest(val old_password: String, val new_password: String)
