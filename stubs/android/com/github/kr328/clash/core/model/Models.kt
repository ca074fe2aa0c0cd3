// Stand-in for the proxy engine's core models.
package com.github.kr328.clash.core.model

data class FetchStatus(val action: Action, val args: List<String>, val progress: Int, val max: Int) {
    enum class Action { FetchConfiguration, FetchProviders, Verifying }
}

data class Proxy(val name: String, val title: String, val subtitle: String, val type: Type, val delay: Int) {
    enum class Type(val group: Boolean, val key: String) {
        Direct(false, "direct"), Reject(false, "reject"),
        Shadowsocks(false, "ss"), ShadowsocksR(false, "ssr"), Snell(false, "snell"), Socks5(false, "socks5"),
        Http(false, "http"), Vmess(false, "vmess"), Vless(false, "vless"), Trojan(false, "trojan"),
        Hysteria(false, "hysteria"), Hysteria2(false, "hysteria2"), Tuic(false, "tuic"), WireGuard(false, "wireguard"),
        Relay(true, "relay"), Selector(true, "select"), Fallback(true, "fallback"), URLTest(true, "url-test"),
        LoadBalance(true, "load-balance"), Unknown(false, "");

        companion object {
            fun of(key: Any?) = values().firstOrNull { it.key == key.toString().lowercase() } ?: Unknown
        }
    }
}

data class ProxyGroup(val type: Proxy.Type, val proxies: List<Proxy>, val now: String)

enum class ProxySort { Default, Title, Delay }

data class TunnelState(val mode: Mode) {
    enum class Mode { Direct, Global, Rule, Script }
}
