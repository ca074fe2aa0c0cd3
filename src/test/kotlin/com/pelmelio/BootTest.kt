/*
 * Runs BootActivity against the panel returned by reset(). A working setup must store the panel
 * URL, its control URL and the control data, then start MainActivity. Broken setups must show a
 * status starting with the server-failure text. A signed-out panel must stop at the sign-in
 * prompt.
 */
package com.pelmelio

import com.google.gson.JsonArray
import com.pelmelio.bianyun.R
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.ui.BootActivity
import com.pelmelio.ui.MainActivity
import com.pelmelio.view.MyTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootTest {
    private fun boot() = Robolectric.buildActivity(BootActivity::class.java).setup().get()

    private fun BootActivity.status() = findViewById<MyTextView>(R.id.tv_status).text.toString()

    @Test
    fun deadMirrorIsSkippedAndControlDataOpensMain() {
        val panel = reset()
        val activity = boot()
        // The started MainActivity intent marks the end of boot, so the stored config is checked
        // only after it appears.
        waitFor { shadowOf(activity).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        assertEquals(panel.url, ConfigHelper.instance.baseUrl)
        assertEquals(panel.url + "/app/control.json", ConfigHelper.instance.controlUrl)
        assertEquals(1, ConfigHelper.instance.controlData?.subUrlSource)
    }

    @Test
    fun failuresReachTheViewAndSignInIsRequired() {
        val panel = reset(signedIn = false)
        // With the control path moved, the boot must end on the failure status.
        panel.state.addProperty("control_path", "/moved")
        val failed = boot()
        waitFor { failed.status().startsWith("连接服务器失败") }

        // Both mirrors fail, so no base URL is stored, as the assertion below checks.
        reset().state.add("mirrors", JsonArray().apply { add("http://127.0.0.1:1"); add("{self}/nowhere") })
        val noMirror = boot()
        waitFor { noMirror.status().startsWith("连接服务器失败") }
        assertEquals("", ConfigHelper.instance.baseUrl)

        // The only mirror answers 200 with a page that is not JSON.
        reset().state.add("mirrors", JsonArray().apply { add("{self}/api/v1/client/subscribe?token=demo-token&flag=clash#") })
        val notJson = boot()
        waitFor { notJson.status().startsWith("连接服务器失败") }

        reset(signedIn = false)
        // When signed out, boot shows the sign-in prompt and starts no activity, as the null check
        // confirms.
        val guest = boot()
        waitFor { guest.status() == "请先登录账号后使用" }
        assertNull(shadowOf(guest).peekNextStartedActivity())
    }
}
