// Stand-in for the UpdateAppUtils library's settings classes.
package model

class UiConfig {
    var uiType = "SIMPLE"
    var titleTextSize: Float? = null
}

class UpdateConfig {
    var debug = false
    var force = false
    var apkSavePath = ""
    var apkSaveName = ""
    var showNotification = true
    var notifyImgRes = 0
    var showDownloadingToast = true
    var alwaysShowDownLoadDialog = false
}
