/*
 * Tracks whether the engine is running. launch registers a receiver for the engine's started and
 * stopped broadcasts on the app context, and senders must hold the given permission. clashRunning
 * starts false and changes only on broadcasts received after launch.
 */
package com.pelmelio.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.constants.Permissions
import com.pelmelio.app.MyApp

object Remote {
    val broadcasts = Broadcasts()

    fun launch() {
        MyApp.context.registerReceiver(broadcasts, IntentFilter().apply {
            addAction(Intents.ACTION_CLASH_STARTED)
            addAction(Intents.ACTION_CLASH_STOPPED)
        }, Permissions.RECEIVE_SELF_BROADCASTS, null)
    }

    class Broadcasts : BroadcastReceiver() {
        var clashRunning = false
            private set

        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intents.ACTION_CLASH_STARTED -> clashRunning = true
                Intents.ACTION_CLASH_STOPPED -> clashRunning = false
            }
        }
    }
}
