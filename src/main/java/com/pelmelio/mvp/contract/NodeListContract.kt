/*
 * Contract for the node list. The presenter loads one proxy group by name or selects a node in it;
 * the view gets the rows with the group, an error text, or notice that the selection took.
 */
package com.pelmelio.mvp.contract

import com.github.kr328.clash.core.model.ProxyGroup
import com.pelmelio.base.BasePresenter
import com.pelmelio.base.BaseView
import com.pelmelio.mvp.model.ProxyModel

interface NodeListContract {
    interface View : BaseView {
        fun onProxyList(list: List<ProxyModel>, group: ProxyGroup)
        fun onProxyListError(msg: String)
        fun onSelected()
    }

    abstract class Presenter(view: View) : BasePresenter<View>(view) {
        abstract fun proxyList(group: String)
        abstract fun select(group: String, name: String)
    }
}
