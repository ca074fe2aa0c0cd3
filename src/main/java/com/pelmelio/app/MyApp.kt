/*
 * Sets up the application process. attachBaseContext initializes Global first; onCreate then
 * stores the instance in the companion context and runs initialization. That step configures
 * locale, night mode, toasts, logging, MMKV, dialog styling and the update tool, then branches on
 * the process name.
 */
package com.pelmelio.app

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.github.gzuliyujiang.dialog.DialogColor
import com.github.gzuliyujiang.dialog.DialogConfig
import com.github.gzuliyujiang.dialog.DialogStyle
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.compat.getCurrentProcessName
import com.github.kr328.clash.common.log.Log
import com.github.kr328.clash.service.util.sendServiceRecreated
import com.hjq.toast.Toaster
import com.pelmelio.bianyun.R
import com.pelmelio.remote.Remote
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import dagger.hilt.android.HiltAndroidApp
import update.UpdateAppUtils
import java.util.Locale

@HiltAndroidApp(Application::class)
class MyApp : Hilt_MyApp() {

    /**
     * Must run after context is assigned, because the MMKV step reads ENV.APP.MMKV_CACHE_FOLDER,
     * which initializes ENV.APP and its paths from MyApp.context.
     */
    private fun initialization() {

        /**强制设置语言为【中文】*/
        Locale.setDefault(Locale.CHINA)

        /**强制【关闭】夜间模式*/
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        /**初始化 Toast 工具*/
        Toaster.init(this)

        /**初始化日志打印工具*/
        val formatStrategy = PrettyFormatStrategy.newBuilder()
            .showThreadInfo(false)
            .methodCount(1)
            .tag("pelmelio")
            .build()

        // isLoggable ignores both priority and tag, so all output is gated on the single IS_DEBUG
        // flag.
        Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
            override fun isLoggable(priority: Int, tag: String?): Boolean = ENV.APP.IS_DEBUG
        })

        /**初始化 mmkv，并指定存储目录*/
        MMKV.initialize(this, ENV.APP.MMKV_CACHE_FOLDER, MMKVLogLevel.LevelNone)

        /**设置【dialog】的默认样式*/
        DialogConfig.setDialogStyle(DialogStyle.One)
        DialogConfig.setDialogColor(DialogColor().apply {
            cancelTextColor(R.color.black_6.asColor)
            okTextColor(R.color.blue_677.asColor)
            titleTextColor(R.color.black_6.asColor)
        })

        /**初始化更新包工具类*/
        UpdateAppUtils.init(this)

        val processName = getCurrentProcessName(this)
        Log.d("Process $processName started")
        // Only the process named after the package launches Remote; any other process of the app
        // instead reports that the service was recreated.
        if (processName == packageName) {
            Remote.launch()
        } else {
            sendServiceRecreated(this)
        }
    }

    /**
     * Runs before onCreate, so Global is ready before any initialization step.
     */
    public override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        Global.init(this)
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        initialization()
    }

    fun finalize() {
        Global.destroy()
    }

    companion object {

        /**
         * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var context: MyApp
            private set
    }
}
