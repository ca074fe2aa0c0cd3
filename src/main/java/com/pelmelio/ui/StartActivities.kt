/*
 * BootActivity drives start-up through its presenter: initView calls start, and onControl leads on
 * to the login check. Each presenter error lands in fail, which shows the message and a retry
 * button that reruns start. MainActivity puts HomeFragment in its container and opens settings
 * from a button.
 */
package com.pelmelio.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.pelmelio.base.BaseActivity
import com.pelmelio.bianyun.R
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.mvp.contract.BootContract
import com.pelmelio.mvp.presenter.BootPresenter
import com.pelmelio.mvp.response.ControlBean
import com.pelmelio.net.ApiException
import com.pelmelio.ui.home.HomeFragment
import com.pelmelio.ui.mine.SettingActivity
import com.pelmelio.view.MyTextView

/** Finds a working control source and mirror, saves the control data, then opens the home screen for a signed-in user. */
class BootActivity : BaseActivity<BootPresenter>(), BootContract.View {
    /**
     * Looked up by id on each access, not cached.
     */
    private val status get() = findViewById<MyTextView>(R.id.tv_status)
    private val retry get() = findViewById<MyTextView>(R.id.tv_retry)

    override fun createPresenter() = BootPresenter(this)

    override fun initLayoutId() = R.layout.activity_boot

    override fun initView() {
        retry.setOnClickListener { start() }
        start()
    }

    private fun start() {
        status.text = "正在连接服务器…"
        // The retry button is hidden while an attempt runs, so a tap can't start a second attempt
        // alongside it.
        retry.isVisible = false
        mPresenter?.api()
    }

    private fun fail(e: ApiException.RespException) {
        status.text = "连接服务器失败：${e.message}"
        retry.isVisible = true
    }

    override fun onApiError(e: ApiException.RespException) = fail(e)

    override fun onControlError(e: ApiException.RespException) = fail(e)

    override fun onControl(bean: ControlBean?) {
        // A null bean keeps the control data saved earlier, and the login check runs either way.
        if (bean != null) ConfigHelper.getInstance().saveControlData(bean)
        mPresenter?.checkLogin()
    }

    override fun onCheckLogin(isLogin: Boolean) {
        if (isLogin) {
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing means Back from the home screen does not return here.
            finish()
        } else {
            // No retry button is shown for this case, and the screen stays here.
            status.text = "请先登录账号后使用"
        }
    }
}

/** Hosts the home screen, with the way to the settings screen. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on first creation: after recreation the fragment manager restores the fragment, and
        // replacing it again would add a fresh one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fl_container, HomeFragment()).commit()
        }
        findViewById<MyTextView>(R.id.tv_setting).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }
    }
}
