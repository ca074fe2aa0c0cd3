/*
 * Checks app start-up. The application is MyApp and its MMKV folder exists. A base URL written
 * before a second MMKV.initialize on the same folder can still be read afterwards. The engine's
 * started and stopped broadcasts switch Remote.broadcasts.clashRunning on and off.
 */
package com.pelmelio

import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.service.util.sendBroadcastSelf
import com.pelmelio.app.ENV
import com.pelmelio.app.MyApp
import com.pelmelio.remote.Remote
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun appStartsStorageAndEngineState() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApp)
        assertTrue(File(ENV.APP.MMKV_CACHE_FOLDER).isDirectory)
        // The value is written before initializing again, so the assertion shows that data already
        // in the folder survives initialize.
        MMKV.defaultMMKV().encode(ENV.MMKV.BASE_URL, "http://127.0.0.1:8")
        MMKV.initialize(app, ENV.APP.MMKV_CACHE_FOLDER, MMKVLogLevel.LevelNone)
        assertEquals("http://127.0.0.1:8", MMKV.defaultMMKV().decodeString(ENV.MMKV.BASE_URL))

        app.sendBroadcastSelf(Intents.ACTION_CLASH_STARTED)
        // The flag is read only after idle(), once the broadcast has had its turn.
        idle()
        assertTrue(Remote.broadcasts.clashRunning)
        app.sendBroadcastSelf(Intents.ACTION_CLASH_STOPPED)
        idle()
        assertFalse(Remote.broadcasts.clashRunning)
    }
}
