package com.pelmelio

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.ClashEngine
import com.pelmelio.mvp.presenter.subProfileUpdate
import com.pelmelio.ui.node.NodeActivity
import com.pelmelio.ui.node.NodeListFragment
import com.pelmelio.utils.startClashService
import com.pelmelio.utils.withProfile
import kotlinx.android.synthetic.main.fragment_node_list.recycler_view
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NodeTest {
    private fun nodes() = Robolectric.buildActivity(NodeActivity::class.java).setup().get()

    /**
     * Waits for the fragment whose position argument matches to have a view, then for its list to
     * lay out more than one child, since the tests use child 1.
     */
    private fun NodeActivity.page(position: Int): RecyclerView {
        waitFor { supportFragmentManager.fragments.any { it.arguments?.getInt("position") == position && it.view != null } }
        val list = (supportFragmentManager.fragments.first { it.arguments?.getInt("position") == position } as NodeListFragment).recycler_view
        waitFor { list.childCount > 1 }
        return list
    }

    @Test
    fun selectorTapSelectsAndClosesOtherGroupsRefuse() = runBlocking {
        // The panel answers with a profile only if the token belongs to one of its users and flag
        // is clash; otherwise it sends 403.
        val url = reset().url + "/api/v1/client/subscribe?token=demo-token&flag=clash"
        withProfile { subProfileUpdate(url, null) {} }
        // A null prepare result lets VPN preparation pass without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        RuntimeEnvironment.getApplication().startClashService()
        runStartedService()

        val activity = nodes()
        val home = activity.page(0)
        home.getChildAt(1).performLongClick()
        idle()
        assertEquals("协议：Shadowsocks", ShadowToast.getTextOfLatestToast())
        home.getChildAt(1).performClick()
        waitFor { activity.isFinishing }
        assertEquals("香港 01", ClashEngine.queryGroup("节点选择", ProxySort.Default).now)

        val other = nodes()
        other.findViewById<androidx.viewpager2.widget.ViewPager2>(com.pelmelio.bianyun.R.id.vp_node).currentItem = 1
        other.page(1).getChildAt(1).performClick()
        idle()
        assertEquals("当前列表不允许手动选择", ShadowToast.getTextOfLatestToast())
        assertFalse(other.isFinishing)

        // Leaving right after a load that scrolls to the checked node.
        val left = Robolectric.buildActivity(NodeActivity::class.java).setup()
        left.get().page(0)
        left.pause().stop().destroy()
        // Runs the main looper 300 ms on, so work posted during the load runs after destruction
        // and would fail the test if it touched the gone views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun withoutRunningEngineTheListSaysNotConnected() {
        reset()
        val activity = nodes()
        waitFor { "当前未连接" in texts(activity.window.decorView) }
        assertTrue(activity.supportFragmentManager.fragments.size == 1)
    }
}
