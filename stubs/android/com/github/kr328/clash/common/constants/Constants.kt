// Stand-in for the proxy engine's broadcast actions and the permission that guards them.
package com.github.kr328.clash.common.constants

import com.github.kr328.clash.common.Global

object Intents {
    private const val PREFIX = "com.github.kr328.clash.intent.action."
    const val ACTION_CLASH_STARTED = PREFIX + "CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = PREFIX + "CLASH_STOPPED"
    const val ACTION_SERVICE_RECREATED = PREFIX + "SERVICE_RECREATED"
    const val ACTION_PROFILE_LOADED = PREFIX + "PROFILE_LOADED"
    const val ACTION_PROFILE_CHANGED = PREFIX + "PROFILE_CHANGED"
    const val ACTION_OVERRIDE_CHANGED = PREFIX + "OVERRIDE_CHANGED"
    const val ACTION_PROFILE_UPDATE_COMPLETED = PREFIX + "PROFILE_UPDATE_COMPLETED"
    const val ACTION_PROFILE_UPDATE_FAILED = PREFIX + "PROFILE_UPDATE_FAILED"
}

object Permissions {
    val RECEIVE_SELF_BROADCASTS: String
        get() = Global.application.packageName + ".permission.RECEIVE_SELF_BROADCASTS"
}
