/*
 * Runs the settings screen: reminder switches, version and build info, agreement links and a
 * password change, with each server action sent through SettingPresenter and answered by the
 * SettingContract.View callbacks below. initView fills the views from intent extras and
 * ConfigHelper control data, then registers the activity as the click and checked-change listener.
 * A switch change sends userUpdate along with the state to restore; a failed update puts the
 * switch back. A version check either opens a jump-to-download dialog or starts an in-app
 * download, and each error callback tries to read a field-level message from the exception text.
 */
package com.pelmelio.ui.mine

import android.view.Gravity
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible

import com.gyf.immersionbar.ImmersionBar
import com.lihang.ShadowLayout
import com.pelmelio.R
import com.pelmelio.app.ENV
import com.pelmelio.app.compareVersion
import com.pelmelio.app.getAsString
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.app.toastError
import com.pelmelio.app.toastSuccess
import com.pelmelio.base.BaseActivity
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.helper.UserHelper
import com.pelmelio.mvp.contract.SettingContract
import com.pelmelio.mvp.presenter.SettingPresenter
import com.pelmelio.mvp.request.UserUpdateRequest
import com.pelmelio.mvp.response.VersionBean
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse
import com.pelmelio.utils.DateUtils
import com.pelmelio.utils.GsonUtils
import com.pelmelio.view.MyImageButton
import com.pelmelio.view.MyTextView
import com.pelmelio.view.TipsDialog

import model.UiConfig
import model.UpdateConfig

import update.UpdateAppUtils

class SettingActivity : BaseActivity<SettingPresenter>(),
    SettingContract.View,
    View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Read once from the launching intent; a missing extra gives 0, and only the value 1 turns the
     * switch on.
     */
    private val mRemindExpire: Int by lazy {
        intent.getIntExtra("remind_expire", 0)
    }
    private val mRemindTraffic: Int by lazy {
        intent.getIntExtra("remind_traffic", 0)
    }

    /**
     * An empty string, which a missing extra also gives, hides the ll_other row in initView.
     */
    private val mTgGroup: String by lazy {
        intent.getStringExtra("tg_group") ?: ""
    }

    /**
     * Stays empty unless initView finds a non-empty link, and in that case the matching agreement
     * text stays hidden.
     */
    private var mServiceLink: String = ""
    private var mPrivacyLink: String = ""

    override fun createPresenter(): SettingPresenter = SettingPresenter(this)

    override fun initLayoutId(): Int = com.pelmelio.bianyun.R.layout.activity_setting

    override fun initStatusBar() {
        super.initStatusBar()
        // Called after the base setup, so the placeholder view in the layout takes the status bar
        // height from ImmersionBar.
        ImmersionBar.setStatusBarView(this, findViewById<View>(R.id.status_bar_view))
    }

    override fun initView() {
        findViewById<MyTextView>(R.id.tv_title).text = "其他设置"
        findViewById<MyImageButton>(R.id.ib_right).isVisible = false

        // The switches are set before their listeners are registered further down, so these
        // initial values do not send a userUpdate request.
        findViewById<SwitchCompat>(R.id.switch_expired).isChecked = mRemindExpire == 1
        findViewById<SwitchCompat>(R.id.switch_traffic).isChecked = mRemindTraffic == 1
        findViewById<LinearLayoutCompat>(R.id.ll_other).isVisible = mTgGroup.isNotEmpty()

        findViewById<MyTextView>(R.id.tv_version).text = ENV.APP.VERSION_NAME
        findViewById<MyTextView>(R.id.tv_build_time).text = getAsString(com.pelmelio.bianyun.R.string.build_time)
        // Both agreement entries start hidden. Each is shown only when agreements.show is true and
        // its own link is non-empty; for example, show true with serviceLink set and privacyLink
        // null shows only the service entry.
        findViewById<MyTextView>(R.id.tv_agreement_service).isVisible = false
        findViewById<MyTextView>(R.id.tv_agreement_privacy).isVisible = false
        val controlData = ConfigHelper.getInstance().controlData
        if (controlData != null) {
            val agreements = controlData.agreements
            if (agreements != null && agreements.show == true) {
                val serviceLink = agreements.serviceLink
                if (!serviceLink.isNullOrEmpty()) {
                    mServiceLink = serviceLink
                    findViewById<MyTextView>(R.id.tv_agreement_service).isVisible = true
                }
                val privacyLink = agreements.privacyLink
                if (!privacyLink.isNullOrEmpty()) {
                    mPrivacyLink = privacyLink
                    findViewById<MyTextView>(R.id.tv_agreement_privacy).isVisible = true
                }
            }
        }

        findViewById<MyImageButton>(R.id.ib_back).setOnClickListener(this)
        findViewById<MyTextView>(R.id.tv_change_pwd).setOnClickListener(this)
        findViewById<LinearLayoutCompat>(R.id.ll_version).setOnClickListener(this)
        findViewById<ShadowLayout>(R.id.sl_tg_group).setOnClickListener(this)
        findViewById<MyTextView>(R.id.tv_agreement_service).setOnClickListener(this)
        findViewById<MyTextView>(R.id.tv_agreement_privacy).setOnClickListener(this)
        findViewById<SwitchCompat>(R.id.switch_expired).setOnCheckedChangeListener(this)
        findViewById<SwitchCompat>(R.id.switch_traffic).setOnCheckedChangeListener(this)

        // Admins can long-press the build time to see authorization and API details
        findViewById<LinearLayoutCompat>(R.id.ll_build_time).setOnLongClickListener {
            // For non-admins the long press is still consumed, but no dialog opens.
            if (!UserHelper.getInstance().admin) {
                return@setOnLongClickListener true
            }

            var desc = ""
            desc += "Application ID：\n${ENV.APP.APPLICATION_ID}\n\n"
            desc += "Authorization Type：\n永久版\n\n"
            desc += "API Domain：\n${ConfigHelper.getInstance().baseUrl}\n\n"
            // Each candidate control URL is its base plus its suffix, and a candidate is marked
            // Activated when it equals ConfigHelper's current controlUrl. If none match, no line
            // is marked.
            val primaryUrl = ENV.API.CONTROL_URL + ENV.API.CONTROL_SUFFIX
            val spareUrl = ENV.API.CONTROL_SPARE_URL + ENV.API.CONTROL_SPARE_SUFFIX
            val lastUrl = ENV.API.CONTROL_LAST_URL + ENV.API.CONTROL_LAST_SUFFIX

            desc += "API Primary${if(ConfigHelper.getInstance().controlUrl == primaryUrl) " (Activated)" else ""}：\n$primaryUrl\n\n"
            desc += "API Spare${if(ConfigHelper.getInstance().controlUrl == spareUrl) " (Activated)" else ""}：\n$spareUrl\n\n"
            desc += "API Last${if(ConfigHelper.getInstance().controlUrl == lastUrl) " (Activated)" else ""}：\n$lastUrl\n\n"
            desc += "SUB URL：\n${ConfigHelper.getInstance().subUrl}\n"

            TipsDialog(this)
                .show {
                    title("Authorization Information")
                    content(desc)
                    hidePositive()
                    negative("OK")
                    // The content is left-aligned and made selectable, so the multi-line URLs can
                    // be read and copied.
                    findViewById<MyTextView>(R.id.tv_content).gravity = Gravity.START
                    findViewById<MyTextView>(R.id.tv_content).setTextIsSelectable(true)
                }

            // Returning true marks the long press as handled.
            true
        }
    }

    override fun onChangePwd(success: Boolean, dialog: ChangePwdDialog) {
        // On failure the dialog stays open so the user can try again; only a successful change
        // dismisses it.
        if (!success) {
            toastError("修改失败，请重试")
            return
        }
        toastSuccess("修改成功")
        dialog.dismiss()
    }

    override fun onChangePwdError(e: ApiException.RespException) {
        // The exception message is parsed as an ApiResponse JSON body. If parsing throws, error is
        // null and the raw message is shown.
        val error = try {
            GsonUtils.getInstance().gson.fromJson(e.message, ApiResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        var msg = e.message
        if (error != null) {
            // The last entry of each list wins, in this order: old_password, then new_password,
            // then the response message, then the raw text. For example, old_password ["a","b"]
            // shows "b".
            msg = error.errors?.old_password?.last()
                ?: error.errors?.new_password?.last()
                ?: error.message
                ?: e.message
        }
        toastError(msg)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when {
            // Each switch is matched against the view found by its id. The third argument,
            // !isChecked, is the state to restore on failure: turning the switch on sends
            // remind_expire = 1 and restores false if the update fails.
            buttonView == findViewById<SwitchCompat>(R.id.switch_expired) -> {
                mPresenter?.userUpdate(UserUpdateRequest().apply {
                    remind_expire = if (isChecked) 1 else 0
                }, buttonView, !isChecked)
            }
            buttonView == findViewById<SwitchCompat>(R.id.switch_traffic) -> {
                mPresenter?.userUpdate(UserUpdateRequest().apply {
                    remind_traffic = if (isChecked) 1 else 0
                }, buttonView, !isChecked)
            }
        }
    }

    override fun onClick(v: View?) {
        when {
            // Clicks on views that match none of these branches are ignored.
            v == findViewById<MyImageButton>(R.id.ib_back) -> {
                onBackPressed()
            }
            v == findViewById<MyTextView>(R.id.tv_change_pwd) -> {
                ChangePwdDialog(this)
                    .show {
                        positive(ChangePwdSubmitListener(this@SettingActivity))
                    }
            }
            v == findViewById<LinearLayoutCompat>(R.id.ll_version) -> {
                mPresenter?.version()
            }
            v == findViewById<ShadowLayout>(R.id.sl_tg_group) -> {
                openBrowserUrl(this, mTgGroup)
            }
            v == findViewById<MyTextView>(R.id.tv_agreement_service) -> {
                openBrowserUrl(this, mServiceLink)
            }
            v == findViewById<MyTextView>(R.id.tv_agreement_privacy) -> {
                openBrowserUrl(this, mPrivacyLink)
            }
        }
    }

    /**
     * On success the switch already shows the new state, so nothing changes. On failure it is set
     * back, with its listener removed for the reset so that onCheckedChanged does not fire and
     * send another request.
     */
    override fun onUserUpdate(success: Boolean, cb: CompoundButton?, isChecked: Boolean) {
        if (!success) {
            toastError("操作失败，请重试")
            cb?.setOnCheckedChangeListener(null)
            cb?.isChecked = isChecked
            cb?.setOnCheckedChangeListener(this)
        }
    }

    override fun onUserUpdateError(e: ApiException.RespException, cb: CompoundButton?, isChecked: Boolean) {
        val error = try {
            GsonUtils.getInstance().gson.fromJson(e.message, ApiResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        var msg = e.message
        if (error != null) {
            // Same fallback chain as in onChangePwdError, but it checks the email and then the
            // password field errors.
            msg = error.errors?.email?.last()
                ?: error.errors?.password?.last()
                ?: error.message
                ?: e.message
        }
        toastError(msg)
        // An error always reverts the switch, and the listener is detached so the revert does not
        // trigger a new update.
        cb?.setOnCheckedChangeListener(null)
        cb?.isChecked = isChecked
        cb?.setOnCheckedChangeListener(this)
    }

    override fun onVersion(bean: VersionBean) {
        // Continues only when compareVersion returns true for the server's android_version;
        // otherwise a success toast reports the app is current.
        if (compareVersion(bean.android_version)) {
            val controlData = ConfigHelper.getInstance().controlData
            // This is true only when control data exists and versionUpdateJump is true. In that
            // case the user is sent to a download page through VersionJumpListener; in every other
            // case the in-app downloader is used.
            if (controlData?.versionUpdateJump == true) {
                TipsDialog(this)
                    .show {
                        title("发现新版本")
                        content("当前版本：${ENV.APP.VERSION_NAME}\n最新版本：${bean.android_version}\n是否跳转至下载页？")
                        positive(
                            force = ConfigHelper.getInstance().controlData?.versionUpdateForce ?: true,
                            listener = VersionJumpListener(this@SettingActivity, bean)
                        )
                        // The negative button is hidden only when versionUpdateForce is explicitly
                        // true.
                        if (ConfigHelper.getInstance().controlData?.versionUpdateForce == true) {
                            hideNegative()
                        }
                    }
            } else {
                val uiConfig = UiConfig()
                uiConfig.uiType = "PLENTIFUL"
                uiConfig.titleTextSize = 18f

                val updateConfig = UpdateConfig()
                updateConfig.debug = false
                updateConfig.force = ConfigHelper.getInstance().controlData?.versionUpdateForce ?: false
                updateConfig.apkSavePath = ENV.APP.UPDATE_APK_CACHE_FOLDER
                // The file is named after the current time in milliseconds, so each download gets
                // a new file name.
                updateConfig.apkSaveName = DateUtils.currentTimeMillis().toString()
                updateConfig.showNotification = false
                updateConfig.notifyImgRes = com.pelmelio.bianyun.R.mipmap.ic_launcher
                updateConfig.showDownloadingToast = true
                updateConfig.alwaysShowDownLoadDialog = true
                // The download and its dialog are handed to UpdateAppUtils with the server's
                // download URL and the two configs built above.
                UpdateAppUtils.getInstance()
                    .apkUrl(bean.android_download_url)
                    .updateTitle("发现新版本")
                    .updateContent("当前版本：${ENV.APP.VERSION_NAME}\n最新版本：${bean.android_version}")
                    .updateConfig(updateConfig)
                    .uiConfig(uiConfig)
                    .update()
            }
        } else {
            toastSuccess("已是最新版本")
        }
    }

    override fun onVersionError(e: ApiException.RespException) {
        // Parses the message the same way as the other error callbacks, falling back to the raw
        // text.
        val error = try {
            GsonUtils.getInstance().gson.fromJson(e.message, ApiResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        var msg = e.message
        if (error != null) {
            // Uses the same field order as onUserUpdateError: email, then password, then the
            // response message, then the raw text.
            msg = error.errors?.email?.last()
                ?: error.errors?.password?.last()
                ?: error.message
                ?: e.message
        }
        toastError(msg)
    }
}
