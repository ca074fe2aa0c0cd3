// Stand-in for the proxy engine's remote interfaces, served in-process by ClashEngine.
package com.github.kr328.clash.service.remote

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.FetchStatus
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.model.Profile
import java.util.UUID

interface IProfileManager {
    fun create(type: Profile.Type, name: String): UUID
    fun patch(uuid: UUID, name: String, source: String, interval: Long)
    suspend fun update(uuid: UUID)
    suspend fun commit(uuid: UUID, callback: (suspend (FetchStatus) -> Unit)? = null)
    fun delete(uuid: UUID)
    fun queryAll(): List<Profile>
    fun queryActive(): Profile?
    fun setActive(profile: Profile)
}

interface IClashManager {
    fun queryGroupNames(state: Clash.ProxyState): String?
    fun queryAllGroupNames(): List<String>
    fun queryGroup(name: String, sort: ProxySort): ProxyGroup
    fun queryTunnelState(): TunnelState
    fun patchSelector(group: String, name: String): Boolean
    fun patchMode(mode: TunnelState.Mode)
}
