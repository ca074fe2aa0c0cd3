/*
 * Response shapes that Gson fills. Gson sets fields by reflection, so a key missing from the JSON
 * leaves even a non-null Kotlin field, such as those of VersionBean, holding null.
 */
package com.pelmelio.mvp.response

data class ApiBean(val api: List<String>?)

/**
 * Control data that BootActivity stores and that ConfigHelper.controlData reads back.
 */
data class ControlBean(
    val nodeDelayShow: NodeDelayShowBean?,
    val crispId: String?,
    val homeNav: HomeNavBean?,
    val noticeList: List<NoticeItemBean>?,
    val agreements: AgreementsBean?,
    val versionUpdateJump: Boolean?,
    val versionUpdateForce: Boolean?,
    val subUrlSource: Int?
) {
    data class NodeDelayShowBean(val type: Int?, val colorBest: Int?, val colorGood: Int?)

    data class HomeNavBean(val show: Boolean?, val list: List<NavItemBean>?)

    data class NavItemBean(val title: String?, val url: String?)

    data class NoticeItemBean(val show: Boolean?, val title: String?, val content: String?)

    data class AgreementsBean(val show: Boolean?, val serviceLink: String?, val privacyLink: String?)
}

data class ConfigBean(val app_url: String?)

data class NoticeBean(
    val id: Int?,
    val title: String?,
    val content: String?,
    val img_url: String?,
    val show: Int?,
    val tags: List<String>?,
    val created_at: Long?
)

data class VersionBean(val android_version: String, val android_download_url: String)

data class SubBean(
    val plan_id: Int?,
    val token: String?,
    val expired_at: Long?,
    val u: Long?,
    val d: Long?,
    val transfer_enable: Long?,
    val subscribe_url: String
)
