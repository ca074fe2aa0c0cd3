// Stand-in for the proxy engine's VPN service: starting it runs ClashEngine on the active profile
// and tells the app; no tunnel is opened.
package com.github.kr328.clash.service

import android.content.Intent
import android.net.VpnService
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.log.Log
import com.github.kr328.clash.service.util.broadcast

class TunService : VpnService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            ClashEngine.start()
            broadcast(Intents.ACTION_CLASH_STARTED)
        } catch (e: Exception) {
            Log.w("Start failed", e)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ClashEngine.stop()
        broadcast(Intents.ACTION_CLASH_STOPPED)
        super.onDestroy()
    }
}
