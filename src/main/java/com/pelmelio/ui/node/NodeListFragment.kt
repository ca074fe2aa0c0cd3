/*
 * Shows the proxies of one named group in a list and lets the user pick one. The presenter loads
 * the list by group name on every resume and whenever a received broadcast reports a core start,
 * stop, profile change or finished profile update. Each load comes back through onProxyList or
 * onProxyListError, and onProxyList stores the group so the click handler can tell whether picking
 * is allowed. initData must run before onResume so the right group name is queried. initView
 * registers the broadcast receiver and onDestroyView unregisters it, so each view lifetime gets
 * one registration.
 */
package com.pelmelio.ui.node

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.constants.Permissions
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.pelmelio.app.getAsString
import com.pelmelio.app.getDp
import com.pelmelio.app.proxyTypeToString
import com.pelmelio.app.setEmptyView
import com.pelmelio.app.setErrorView
import com.pelmelio.app.spaceView
import com.pelmelio.app.toastInfo
import com.pelmelio.app.toastWarning
import com.pelmelio.base.BaseFragment
import com.pelmelio.bianyun.R
import com.pelmelio.mvp.contract.NodeListContract
import com.pelmelio.mvp.model.ProxyModel
import com.pelmelio.mvp.presenter.NodeListPresenter
import com.pelmelio.utils.MainLooper
import com.pelmelio.view.LinearTopSmoothScroller
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_node_list.*

@AndroidEntryPoint(BaseFragment::class)
class NodeListFragment : Hilt_NodeListFragment<NodeListPresenter>(), NodeListContract.View {

    companion object {
        /**
         * The keys written here are the same "position" and "name" keys that initData reads back.
         */
        fun instance(position: Int, name: String): NodeListFragment {
            val fragment = NodeListFragment()
            val bundle = Bundle().apply {
                putInt("position", position)
                putString("name", name)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    // Only zero versus non-zero matters, in onSelected.
    private var mPosition = 0
    // Cleared only inside the delayed scroll, so each non-empty list keeps trying to scroll until
    // one scroll has run.
    private var mFirstLoad = true
    // Stays null until the first onProxyList, so clicks before then show the warning.
    private var mGroup: ProxyGroup? = null
    // Used as the group name for queries when no name argument was given.
    private var mGroupName = getAsString(R.string.app_name)
    @Inject
    lateinit var rvAdapter: NodeListAdapter
    var onSelectedDone: (() -> Unit)? = null

    override fun initData(arguments: Bundle?) {
        super.initData(arguments)
        // getInt yields 0 when the key is absent, the same as the fallback.
        mPosition = arguments?.getInt("position") ?: 0
        mGroupName = arguments?.getString("name") ?: getAsString(R.string.app_name)
    }

    override fun initView() {
        recycler_view.layoutManager = LinearLayoutManager(mActivity)
        recycler_view.adapter = rvAdapter

        // Stays visible until the first list or error arrives and replaces it.
        rvAdapter.setEmptyView("加载中...")
        rvAdapter.addFooterView(spaceView(0, 10.getDp()))
        rvAdapter.addChildClickViewIds(R.id.sl_item)
        rvAdapter.addChildLongClickViewIds(R.id.sl_item)
        rvAdapter.setOnItemChildClickListener { _, view, position ->
            val item = rvAdapter.getItem(position)

            when (view.id) {
                R.id.sl_item -> {
                    // Items without a source name are ignored on click.
                    val name = item.sourceName ?: return@setOnItemChildClickListener
                    // Manual picking is allowed only for Selector groups; the reply arrives
                    // through onSelected.
                    if (mGroup?.type == Proxy.Type.Selector) {
                        mPresenter?.select(mGroupName, name)
                    } else {
                        toastWarning("当前列表不允许手动选择")
                    }
                }
            }
        }

        rvAdapter.setOnItemChildLongClickListener { _, view, position ->
            val item = rvAdapter.getItem(position)

            when (view.id) {
                R.id.sl_item -> {
                    // Items without a type consume the long click with no toast.
                    val type = proxyTypeToString(item.type ?: return@setOnItemChildLongClickListener true)
                    if (!type.isNullOrEmpty()) {
                        toastInfo("协议：$type")
                    }
                }
            }

            // Marks the long click as handled.
            true
        }

        // Only senders holding this permission reach the receiver. If mActivity is null, nothing
        // is registered, and onDestroyView also skips the unregister.
        mActivity?.registerReceiver(receiver, IntentFilter().apply {
            addAction(Intents.ACTION_CLASH_STARTED)
            addAction(Intents.ACTION_CLASH_STOPPED)
            addAction(Intents.ACTION_PROFILE_CHANGED)
            addAction(Intents.ACTION_PROFILE_UPDATE_COMPLETED)
        }, Permissions.RECEIVE_SELF_BROADCASTS, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        mActivity?.unregisterReceiver(receiver)
    }

    override fun onProxyList(list: List<ProxyModel>, group: ProxyGroup) {
        mGroup = group
        rvAdapter.setList(list)
        // Returns before the scroll logic, so mFirstLoad stays true and the next non-empty list
        // still scrolls.
        if (list.isEmpty()) {
            rvAdapter.setErrorView("当前未连接")
            return
        }
        if (!mFirstLoad) {
            return
        }
        var showIndex: Int? = null
        // The loop does not stop at a match, so the last checked item wins. For example, with
        // checked items at 2 and 5, showIndex ends as 5.
        list.forEachIndexed { index, proxyModel ->
            if (proxyModel.checked) {
                showIndex = index
            }
        }
        if (showIndex != null) {
            // 定位到第一次选中的位置上
            val linearSmoothScroller = LinearTopSmoothScroller(mActivity!!, false)
            linearSmoothScroller.targetPosition = showIndex!!
            // The 250 ms delay gives the freshly set list time to lay out before the smooth scroll
            // starts; the layout manager may be null by then, in which case nothing scrolls. If the
            // view is gone by then, nothing scrolls and the next view's first load tries again.
            MainLooper.getInstance().runOnUiThread({
                if (view == null) return@runOnUiThread
                recycler_view.layoutManager?.also {
                    it.startSmoothScroll(linearSmoothScroller)
                }
                mFirstLoad = false
            }, 250)
        }
    }

    override fun onProxyListError(msg: String) {
        // Clears the old rows so only the error view shows.
        rvAdapter.setList(null)
        rvAdapter.setErrorView(msg)
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the list on every resume, including the call from onSelected.
        mPresenter?.proxyList(mGroupName)
    }

    override fun onSelected() {
        // The fragment at position 0 hands control to the owner's callback; other positions reload
        // their own list to show the new selection.
        if (mPosition == 0) {
            onSelectedDone?.invoke()
        } else {
            onResume()
        }
    }

    override fun createPresenter(): NodeListPresenter {
        return NodeListPresenter(this)
    }

    override fun initLayoutId(): Int {
        return R.layout.fragment_node_list
    }

    // Every handled action triggers the same reload of the current group.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intents.ACTION_CLASH_STARTED,
                Intents.ACTION_CLASH_STOPPED,
                Intents.ACTION_PROFILE_CHANGED,
                Intents.ACTION_PROFILE_UPDATE_COMPLETED -> mPresenter?.proxyList(mGroupName)
            }
        }
    }
}
