/*
 * Points the profile manager at a subscription URL after saving that URL to ConfigHelper. If the
 * active profile already has this source, it is updated in place and the function returns early.
 * Otherwise every profile is deleted, one URL profile named after the app is created and patched
 * with the URL and a 20-minute value, subProfileStatus is awaited, and the last queried profile is
 * made active.
 */
package com.pelmelio.mvp.presenter

import com.github.kr328.clash.core.model.FetchStatus
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager
import com.pelmelio.app.getAsString
import com.pelmelio.app.toastSuccess
import com.pelmelio.base.BaseView
import com.pelmelio.bianyun.R
import com.pelmelio.helper.ConfigHelper
import kotlinx.coroutines.coroutineScope
import com.orhanobut.logger.Logger
import java.util.concurrent.TimeUnit

internal suspend fun IProfileManager.subProfileUpdate(
    subUrl: String, 
    mView: BaseView?,
    processingStatus: suspend (FetchStatus) -> Unit
) {
    Logger.d("订阅地址：$subUrl")
    
    ConfigHelper.getInstance().saveSubUrl(subUrl)
    
    // 获取当前的配置文件
    val active = queryActive()
    
    // 如果当前的配置文件与订阅地址相同，则直接更新该配置文件
    if (active != null && active.source == subUrl) {
        update(active.uuid)
        // The early path only dismisses loading. The create path shows a success toast instead.
        mView?.dismissLoading()
        return
    }
    
    // 如果没有相同的配置文件，则创建一个新的配置文件，并删除旧的配置文件
    val list = queryAll()
    
    for (profile in list) {
        delete(profile.uuid)
    }
    
    val name = R.string.app_name.getAsString()
    val uuid = create(
        Profile.Type.Url,
        name
    )
    
    patch(
        uuid,
        name,
        subUrl,
        TimeUnit.MINUTES.toMillis(20)
    )
    
    // coroutineScope suspends until subProfileStatus and any children it starts have finished, so
    // setActive runs afterwards.
    coroutineScope {
        subProfileStatus(uuid, processingStatus)
    }
    
    setActive(queryAll().last())
    
    "已成功加载最新节点".toastSuccess()
}
