// Stand-in for the proxy engine's core entry: which groups a name query covers.
package com.github.kr328.clash.core

object Clash {
    enum class ProxyState {
        All, Selectable
    }
}
