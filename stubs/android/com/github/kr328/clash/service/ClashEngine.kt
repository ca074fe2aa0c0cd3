// Stand-in for the proxy engine (native core, profile store and VPN tunnel): profiles are kept in
// the app's files, a URL profile is fetched over HTTP and read for its proxies, proxy groups and
// mode; selections and the mode live while the engine runs. No tunnel, no delay tests.
package com.github.kr328.clash.service

import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.FetchStatus
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.IProfileManager
import com.github.kr328.clash.service.util.broadcast
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.util.UUID

object ClashEngine : IClashManager, IProfileManager {
    private val gson = Gson()
    private val http = OkHttpClient()
    private val folder get() = File(Global.application.filesDir, "clash").apply { mkdirs() }
    private val index get() = File(folder, "profiles.json")
    private var config: Map<*, *>? = null
    private val selections = mutableMapOf<String, String>()
    private var mode: TunnelState.Mode? = null

    @Synchronized
    private fun load(): MutableList<Profile> =
        if (index.exists()) gson.fromJson(index.readText(), Array<Profile>::class.java).toMutableList() else mutableListOf()

    @Synchronized
    private fun modify(block: (MutableList<Profile>) -> Unit) = load().also(block).let { index.writeText(gson.toJson(it)) }

    private fun parse(text: String): Map<*, *> {
        val map = Yaml().load<Any?>(text) as? Map<*, *>
        require(!(map?.get("proxies") as? List<*>).isNullOrEmpty()) { "配置文件中没有节点" }
        return map!!
    }

    @Synchronized
    fun start() {
        val active = load().firstOrNull { it.active && it.imported } ?: throw IllegalStateException("没有可用的配置文件")
        config = parse(File(folder, "${active.uuid}.yaml").readText())
        mode = null
        broadcast(Intents.ACTION_PROFILE_LOADED)
    }

    @Synchronized
    fun stop() {
        config = null
    }

    override fun create(type: Profile.Type, name: String): UUID =
        UUID.randomUUID().also { uuid -> modify { it.add(Profile(uuid, name, type, "", false, 0, false)) } }

    override fun patch(uuid: UUID, name: String, source: String, interval: Long) = modify { list ->
        list.replaceAll { if (it.uuid == uuid) it.copy(name = name, source = source, interval = interval) else it }
    }

    override suspend fun update(uuid: UUID) {
        try {
            commit(uuid)
            broadcast(Intents.ACTION_PROFILE_UPDATE_COMPLETED)
        } catch (e: Exception) {
            broadcast(Intents.ACTION_PROFILE_UPDATE_FAILED)
            throw e
        }
    }

    override suspend fun commit(uuid: UUID, callback: (suspend (FetchStatus) -> Unit)?) {
        val profile = load().first { it.uuid == uuid }
        callback?.invoke(FetchStatus(FetchStatus.Action.FetchConfiguration, listOf(profile.name), 0, 2))
        val text = http.newCall(Request.Builder().url(profile.source).build()).execute().use {
            check(it.isSuccessful) { "HTTP ${it.code}" }
            it.body!!.string()
        }
        callback?.invoke(FetchStatus(FetchStatus.Action.Verifying, listOf(profile.name), 1, 2))
        parse(text)
        File(folder, "$uuid.yaml").writeText(text)
        modify { list -> list.replaceAll { if (it.uuid == uuid) it.copy(imported = true) else it } }
        if (profile.active && config != null) start()
    }

    override fun delete(uuid: UUID) {
        modify { list -> list.removeAll { it.uuid == uuid } }
        File(folder, "$uuid.yaml").delete()
    }

    override fun queryAll(): List<Profile> = load()

    override fun queryActive(): Profile? = load().firstOrNull { it.active }

    override fun setActive(profile: Profile) {
        modify { list -> list.replaceAll { it.copy(active = it.uuid == profile.uuid) } }
        broadcast(Intents.ACTION_PROFILE_CHANGED)
        if (config != null) start()
    }

    private fun groups(): List<Map<*, *>> = (config?.get("proxy-groups") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()

    override fun queryGroupNames(state: Clash.ProxyState): String? = groups()
        .firstOrNull { state == Clash.ProxyState.All || Proxy.Type.of(it["type"]) == Proxy.Type.Selector }
        ?.get("name")?.toString()

    override fun queryAllGroupNames(): List<String> = groups().map { it["name"].toString() }

    override fun queryGroup(name: String, sort: ProxySort): ProxyGroup {
        val group = groups().firstOrNull { it["name"] == name } ?: return ProxyGroup(Proxy.Type.Unknown, emptyList(), "")
        val types = ((config?.get("proxies") as? List<*>).orEmpty() + groups()).filterIsInstance<Map<*, *>>()
            .associate { it["name"].toString() to Proxy.Type.of(it["type"]) }
        val proxies = (group["proxies"] as? List<*>).orEmpty().map {
            val type = types[it.toString()] ?: Proxy.Type.Unknown
            Proxy(it.toString(), it.toString(), type.name, type, 0)
        }
        // A group that is not a Selector reports its first member as current, where the real
        // engine reports the member its own test chose (for url-test, the fastest).
        val now = selections[name]?.takeIf { type(group) == Proxy.Type.Selector } ?: proxies.firstOrNull()?.name ?: ""
        // Only ProxySort.Title reorders; Delay keeps the profile's order, as every delay here is
        // 0, whereas the real engine sorts by measured delay.
        return ProxyGroup(type(group), if (sort == ProxySort.Title) proxies.sortedBy { it.title } else proxies, now)
    }

    private fun type(group: Map<*, *>) = Proxy.Type.of(group["type"])

    override fun queryTunnelState() = TunnelState(
        mode ?: TunnelState.Mode.values().firstOrNull { it.name.equals(config?.get("mode")?.toString(), true) }
        ?: TunnelState.Mode.Rule
    )

    override fun patchSelector(group: String, name: String): Boolean {
        val target = groups().firstOrNull { it["name"] == group } ?: return false
        if (type(target) != Proxy.Type.Selector || name !in (target["proxies"] as? List<*>).orEmpty()) return false
        selections[group] = name
        return true
    }

    override fun patchMode(mode: TunnelState.Mode) {
        this.mode = mode
        broadcast(Intents.ACTION_OVERRIDE_CHANGED)
    }
}
