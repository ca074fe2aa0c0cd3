/*
 * Robolectric tests of SettingActivity against the in-process panel, whose state each test resets
 * and then reads or changes directly. They cover the reminder switches, including one that is put
 * back after the panel refuses a stale sign-in. They also cover the password dialog with a wrong
 * and then a right old password, and the version check before and after the panel's version is
 * changed.
 */
package com.pelmelio

import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.pelmelio.R
import com.pelmelio.ui.mine.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    /**
     * The base URL is saved before the activity is built, so its requests go to this run's panel.
     */
    private fun settings(): SettingActivity {
        com.pelmelio.helper.ConfigHelper.instance.saveBaseUrl(panel.url)
        return Robolectric.buildActivity(SettingActivity::class.java).setup().get()
    }

    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun reminderKeptByPanelOrPutBackWhenRefused() {
        val user = reset().user("Bearer demo-user")!!
        val activity = settings()
        val expired = activity.findViewById<SwitchCompat>(R.id.switch_expired)
        expired.performClick()
        // The panel copies every remind_ key of the update body onto the user, so this waits for
        // the request to land.
        waitFor { user["remind_expire"].asInt == 1 }
        assertTrue(expired.isChecked)

        // Changing the stored auth means the app's Bearer demo-user no longer finds a user, so the
        // panel answers user/ calls with 403 and this message.
        user.addProperty("auth", "Bearer other")
        val traffic = activity.findViewById<SwitchCompat>(R.id.switch_traffic)
        traffic.performClick()
        waitFor { !traffic.isChecked }
        assertEquals("未登录或登陆已过期", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun changePasswordShowsPanelErrorThenCloses() {
        val user = reset().user("Bearer demo-user")!!
        settings().findViewById<View>(R.id.tv_change_pwd).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_old_pwd).setText("wrong")
        dialog.findViewById<EditText>(R.id.et_new_pwd).setText("secret99")
        dialog.findViewById<View>(R.id.tv_positive).performClick()
        toast("旧密码有误")
        assertTrue(dialog.isShowing)

        // The new password field keeps secret99 from the first try.
        dialog.findViewById<EditText>(R.id.et_old_pwd).setText("demo1234")
        dialog.findViewById<View>(R.id.tv_positive).performClick()
        toast("修改成功")
        assertFalse(dialog.isShowing)
        assertEquals("secret99", user["password"].asString)
    }

    @Test
    fun newerVersionOffersUpdateSameVersionIsLatest() {
        reset()
        val activity = settings()
        activity.findViewById<View>(R.id.ll_version).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("发现新版本", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // The panel reads its state on each request, so changing it here steers the next check.
        panel.state["version"].asJsonObject.addProperty("android_version", "1.2.9")
        activity.findViewById<View>(R.id.ll_version).performClick()
        toast("已是最新版本")
    }
}
