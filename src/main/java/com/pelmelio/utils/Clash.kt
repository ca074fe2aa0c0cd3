/*
 * Wraps the Clash engine: withClash and withProfile run a block against ClashEngine on the IO
 * dispatcher and return its result, and the two Context extensions start or stop TunService.
 */
package com.pelmelio.utils

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.github.kr328.clash.service.ClashEngine
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.IProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switching to Dispatchers.IO lets main-thread callers such as lifecycleScope query the engine
 * without blocking.
 */
suspend fun <T> withClash(block: suspend IClashManager.() -> T): T = withContext(Dispatchers.IO) { ClashEngine.block() }

suspend fun <T> withProfile(block: suspend IProfileManager.() -> T): T = withContext(Dispatchers.IO) { ClashEngine.block() }

/** The VPN consent intent while consent is missing; else starts the service and gives null. */
fun Context.startClashService(): Intent? {
    // A non-null prepare result means VPN consent is still missing; the caller must launch that
    // intent, and no service starts.
    VpnService.prepare(this)?.let { return it }
    startService(Intent(this, TunService::class.java))
    return null
}

fun Context.stopClashService() {
    stopService(Intent(this, TunService::class.java))
}
