// Stand-in for the proxy engine's broadcast helpers: broadcasts reach this app's holders of the
// self-broadcast permission only.
package com.github.kr328.clash.service.util

import android.content.Context
import android.content.Intent
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.constants.Permissions

fun sendServiceRecreated(context: Context) = context.sendBroadcastSelf(Intents.ACTION_SERVICE_RECREATED)

fun Context.sendBroadcastSelf(action: String) =
    sendBroadcast(Intent(action).setPackage(packageName), Permissions.RECEIVE_SELF_BROADCASTS)

internal fun broadcast(action: String) = Global.application.sendBroadcastSelf(action)
