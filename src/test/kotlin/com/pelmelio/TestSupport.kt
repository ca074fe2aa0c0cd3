package com.pelmelio

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.service.ClashEngine
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.util.sendBroadcastSelf
import com.pelmelio.app.ENV
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import panel.Panel
import java.io.File

/** One panel for the whole run: the app reads the control source's address once. */
val panel: Panel by lazy { Panel().also { System.setProperty("pelmelio.control.url", it.url + "/app/control.json") } }

/** Fresh panel state, empty app storage and a stopped engine; signed in unless told otherwise. */
fun reset(signedIn: Boolean = true): Panel {
    val app = RuntimeEnvironment.getApplication()
    panel.load()
    // The folder is deleted before initialize, so the MMKV stub starts from an empty file.
    File(ENV.APP.MMKV_CACHE_FOLDER).deleteRecursively()
    MMKV.initialize(app, ENV.APP.MMKV_CACHE_FOLDER, MMKVLogLevel.LevelNone)
    // The same token the panel's demo user has.
    if (signedIn) MMKV.defaultMMKV().encode(ENV.MMKV.AUTH_DATA, "Bearer demo-user")
    ClashEngine.stop()
    File(app.filesDir, "clash").deleteRecursively()
    // ClashEngine.stop sends no broadcast. This tells the app the engine has stopped.
    app.sendBroadcastSelf(Intents.ACTION_CLASH_STOPPED)
    idle()
    return panel
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [condition] holds, for up to ten seconds. */
fun waitFor(condition: () -> Boolean) {
    // The limit uses wall-clock time, because HTTP calls run on other threads, outside the looper.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        // Gives background threads time between looper runs.
        Thread.sleep(20)
    }
}

/** Runs the engine's VPN service that the app asked to start, as Android would. */
fun runStartedService() = Robolectric.buildService(TunService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    .create().startCommand(0, 0).also { idle() }

/** The texts a person sees under [view]. */
fun texts(view: View): List<String> = when {
    // A hidden view gives no texts, even for visible children.
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}
