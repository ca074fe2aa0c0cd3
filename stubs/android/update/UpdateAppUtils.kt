// Stand-in for the UpdateAppUtils library: a dialog on the current activity, then the APK is
// downloaded to apkSavePath/apkSaveName.apk.
package update

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import model.UiConfig
import model.UpdateConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import kotlin.concurrent.thread

object UpdateAppUtils {
    private var currentActivity: Activity? = null
    private var apkUrl = ""
    private var title = ""
    private var content = ""
    private var updateConfig = UpdateConfig()

    @JvmStatic
    fun init(context: Context) {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { currentActivity = activity }
            override fun onActivityPaused(activity: Activity) { if (currentActivity == activity) currentActivity = null }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    @JvmStatic
    fun getInstance() = this

    fun apkUrl(url: String) = apply { apkUrl = url }

    fun updateTitle(title: String) = apply { this.title = title }

    fun updateContent(content: String) = apply { this.content = content }

    fun updateConfig(config: UpdateConfig) = apply { updateConfig = config }

    /**
     * The UI settings are ignored, whereas the library styles its update dialog with them.
     */
    fun uiConfig(config: UiConfig) = this

    fun update() {
        val activity = currentActivity ?: return
        val config = updateConfig
        AlertDialog.Builder(activity).setTitle(title).setMessage(content).setCancelable(!config.force)
            .setPositiveButton("立即更新") { _, _ -> download(activity, apkUrl, config) }
            .apply { if (!config.force) setNegativeButton("暂不更新", null) }
            .show()
    }

    /**
     * Only downloads, on a plain thread, with no progress notification and no installer
     * afterwards, so showNotification, notifyImgRes and alwaysShowDownLoadDialog do nothing,
     * unlike the library.
     */
    private fun download(activity: Activity, url: String, config: UpdateConfig) {
        if (config.showDownloadingToast) Toast.makeText(activity, "正在下载…", Toast.LENGTH_SHORT).show()
        thread {
            try {
                val target = File(config.apkSavePath, config.apkSaveName + ".apk").apply { parentFile?.mkdirs() }
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    check(response.isSuccessful) { "HTTP ${response.code}" }
                    target.outputStream().use { response.body!!.byteStream().copyTo(it) }
                }
            } catch (e: Exception) {
                activity.runOnUiThread { Toast.makeText(activity, "下载失败：${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
