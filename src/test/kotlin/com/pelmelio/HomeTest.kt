/*
 * Tests the home screen on MainActivity. home() stores the panel's control data with a chosen
 * subUrlSource, stores the panel URL, then builds the activity. The first test covers an expired
 * plan blocking connect, connecting after VPN consent, switching mode, the chronometer surviving a
 * recreated home view, and disconnecting. The second covers importing through a Base64 mirror list
 * when subUrlSource is 3, and a dialog when signed out. The third covers the notice dialog, the
 * banner, the navigation row and the app-name link.
 */
package com.pelmelio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.ClashEngine
import com.google.gson.Gson
import com.pelmelio.bianyun.R
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.mvp.response.ApiBean
import com.pelmelio.mvp.response.ControlBean
import com.pelmelio.ui.MainActivity
import com.pelmelio.ui.home.HomeBannerAdapter
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val subscribe get() = panel.url + "/api/v1/client/subscribe?token=demo-token&flag=clash"

    private fun home(subUrlSource: Int = 1): MainActivity {
        // copy changes only subUrlSource and keeps every other field from the panel's control
        // JSON.
        val control = Gson().fromJson(panel.state["control"], ControlBean::class.java).copy(subUrlSource = subUrlSource)
        ConfigHelper.instance.saveControlData(control)
        ConfigHelper.instance.saveBaseUrl(panel.url)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Collects the tv_content text of each shown dialog and skips dialogs that have no tv_content.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(com.pelmelio.R.id.tv_content)?.text?.toString() }

    private fun imported() = waitFor { ClashEngine.queryActive()?.imported == true }

    @Test
    fun connectRefusedWhenExpiredElseAfterConsentThenModeSwitch() {
        // With this expired_at on the user, the connect tap must end at the expiry dialog and
        // start no service.
        reset().user("Bearer demo-user")!!.addProperty("expired_at", 1)
        home().findViewById<View>(R.id.sl_connect).performClick()
        waitFor { "您的套餐已过期，请续费后使用" in dialogTexts() }
        assertNull(shadowOf(app).peekNextStartedService())

        reset()
        val main = home()
        imported()
        assertEquals(subscribe, ClashEngine.queryActive()?.source)
        main.findViewById<View>(R.id.sl_connect).performClick()
        // No prepare result is set, so the tap asks for VPN consent through
        // startActivityForResult.
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        ShadowVpnService.setPrepareResult(null)
        // Consent is set before RESULT_OK is delivered, so any prepare check made on the result
        // sees consent as given.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitFor { shadowOf(app).peekNextStartedService() != null }
        runStartedService()
        waitFor { main.text(R.id.tv_mode) == "智能模式" }
        assertEquals("已连接", main.text(R.id.tv_state))
        assertEquals("自动选择(香港 01)", main.text(R.id.tv_node_name))

        main.findViewById<View>(R.id.tv_mode).performClick()
        // Item 1 of the mode list selects global mode, and the toast says the choice holds only
        // this time.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        waitFor { main.text(R.id.tv_mode) == "全局模式" }
        assertEquals(TunnelState.Mode.Global, ClashEngine.queryTunnelState().mode)
        assertEquals("仅本次有效", ShadowToast.getTextOfLatestToast())

        // A home view made anew while connected (back from the back stack) keeps counting.
        val fragments = main.supportFragmentManager
        val homeFragment = fragments.fragments.single()
        // Detaching and re-attaching rebuilds the fragment's view while the service stays
        // connected.
        fragments.beginTransaction().detach(homeFragment).commitNow()
        fragments.beginTransaction().attach(homeFragment).commitNow()
        // Robolectric does not tell a re-added view that its window is shown; Android does.
        main.window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE)
        // Three seconds of main-looper time are enough for the chronometer to move past 00:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNotEquals("00:00", main.text(R.id.chronometer))

        main.findViewById<View>(R.id.sl_connect).performClick()
        // A second connect tap while connected stops TunService.
        assertEquals(shadowOf(app).nextStoppedService.component?.className, "com.github.kr328.clash.service.TunService")
    }

    @Test
    fun mirrorRaceImportsFromFirstLiveMirrorAndFailedSubShowsDialog() {
        reset()
        // The mirror list holds a dead address and the panel URL in Base64; with subUrlSource 3
        // the import must still come from the panel.
        val mirror = Base64.getEncoder().encodeToString(panel.url.toByteArray())
        ConfigHelper.instance.saveApiData(ApiBean(listOf("http://127.0.0.1:1", mirror)))
        home(subUrlSource = 3)
        imported()
        assertEquals(subscribe, ClashEngine.queryActive()?.source)

        reset(signedIn = false)
        home()
        // When signed out, the subscription fails and a dialog containing 未登录 ("not signed in")
        // appears.
        waitFor { dialogTexts().any { it.contains("未登录") } }
    }

    @Test
    fun noticesAndControlDataShowOnHome() {
        reset()
        val main = home()
        waitFor { main.findViewById<View>(R.id.sl_banner).isShown }
        assertEquals(1, main.findViewById<Banner<*, HomeBannerAdapter>>(R.id.banner_view).adapter.realCount)
        // The notice is the only dialog text shown on opening.
        assertEquals(listOf("欢迎使用"), dialogTexts())

        main.findViewById<View>(R.id.iv_nav).performClick()
        ((ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // The quick-login result opens the panel's login page with the plan page as the redirect.
        assertEquals(panel.url + "/#/login?redirect=/plan", shadowOf(app).nextStartedActivity.dataString)

        main.findViewById<View>(R.id.tv_app_name).performClick()
        // Tapping the app name opens the panel dashboard through an ACTION_VIEW intent.
        waitFor { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals(panel.url + "/#/dashboard", shadowOf(app).nextStartedActivity.dataString)
    }
}
