/*
 * A Robolectric walk-through of the main path: boot, home with an imported subscription, connect,
 * node list, then settings. show renders an activity's window to a numbered PNG and prints the
 * window's texts. next waits until an activity has asked to start the wanted screen, then builds
 * that screen from the recorded intent. Each step waits for a visible result before drawing, so
 * the pictures show settled screens.
 */
package com.pelmelio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.github.kr328.clash.service.ClashEngine
import com.pelmelio.bianyun.R
import com.pelmelio.ui.BootActivity
import com.pelmelio.ui.MainActivity
import com.pelmelio.ui.mine.SettingActivity
import com.pelmelio.ui.node.NodeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/**
 * The app's start: the panel stand-in serves stubs/panel/panel.json, the app holds that panel's
 * demo sign-in, and each screen the user reaches is printed and drawn to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    private var shots = 0

    private fun show(title: String, activity: Activity) {
        val root = activity.window.decorView
        // 720×1280 px matches the configured w360dp-h640dp at xhdpi (360×2, 640×2), and the bitmap
        // uses the same size, so the drawing fills the whole image.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The ++shots prefix keeps files in visiting order, for example 1-BootActivity.png and
        // then 2-MainActivity.png.
        val file = File("target/screens/${++shots}-${activity.javaClass.simpleName}.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $title ($file)")
        println(texts(root).joinToString(" | "))
    }

    private inline fun <reified T : Activity> next(from: Activity): T {
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity below can
        // still take it.
        waitFor { shadowOf(from).peekNextStartedActivity()?.component?.className == T::class.java.name }
        return Robolectric.buildActivity(T::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    @Test
    fun start() {
        println("Panel stand-in at ${reset().url}")
        val boot = Robolectric.buildActivity(BootActivity::class.java).setup().get()
        show("启动", boot)
        val main = next<MainActivity>(boot)
        waitFor { ClashEngine.queryActive()?.imported == true }
        show("首页（已导入订阅）", main)

        // A null prepare result counts as consent already given, so the connect tap goes straight
        // to starting the service.
        ShadowVpnService.setPrepareResult(null)
        main.findViewById<View>(R.id.sl_connect).performClick()
        waitFor { shadowOf(main.application).peekNextStartedService() != null }
        // Robolectric records a service start without running the service, so the service is run
        // here before waiting for the node name.
        runStartedService()
        waitFor { main.findViewById<TextView>(R.id.tv_node_name).text.isNotEmpty() }
        show("首页（已连接）", main)

        main.findViewById<View>(R.id.ll_node).performClick()
        val nodes = next<NodeActivity>(main)
        waitFor { nodes.findViewById<View>(R.id.sl_item) != null }
        show("节点列表", nodes)

        // Settings is opened from the home screen, so next watches main again rather than the node
        // screen.
        main.findViewById<View>(R.id.tv_setting).performClick()
        show("设置", next<SettingActivity>(main).also { idle() })
    }
}
