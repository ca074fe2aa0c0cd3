/*
 * Both calls run in coroutines started by the presenter's launch and reach the engine through
 * withClash.
 */
package com.pelmelio.mvp.presenter

import com.github.kr328.clash.core.model.ProxySort
import com.pelmelio.mvp.contract.NodeListContract
import com.pelmelio.mvp.model.ProxyModel
import com.pelmelio.utils.withClash
import kotlinx.coroutines.launch

class NodeListPresenter(view: NodeListContract.View) : NodeListContract.Presenter(view) {
    override fun proxyList(group: String) {
        launch {
            try {
                val proxyGroup = withClash { queryGroup(group, ProxySort.Default) }
                // A row is checked when its name equals the group's now. With now B and proxies A
                // and B, the rows are false and true.
                val list = proxyGroup.proxies.map {
                    ProxyModel(it.name, it.title, it.type, it.delay, it.name == proxyGroup.now)
                }
                mView?.onProxyList(list, proxyGroup)
            } catch (e: Exception) {
                mView?.onProxyListError(e.message ?: "加载失败")
            }
        }
    }

    override fun select(group: String, name: String) {
        launch {
            // A false result from patchSelector leaves the view untold, and exceptions are not
            // caught here.
            if (withClash { patchSelector(group, name) }) mView?.onSelected()
        }
    }
}
