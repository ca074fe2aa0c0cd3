/*
 * One row of the node list: the engine's proxy name, its title, type and delay, and whether it is
 * the group's current pick.
 */
package com.pelmelio.mvp.model

import com.github.kr328.clash.core.model.Proxy

data class ProxyModel(
    val sourceName: String?,
    val title: String,
    val type: Proxy.Type?,
    val delay: Int,
    val checked: Boolean
)
