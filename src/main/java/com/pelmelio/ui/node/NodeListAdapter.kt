/*
 * Binds each ProxyModel to an item_node row showing its name, its readable proxy type and a delay
 * label, and tints the row background while the node is checked.
 */
package com.pelmelio.ui.node

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lihang.ShadowLayout
import com.pelmelio.app.ENV
import com.pelmelio.app.asColor
import com.pelmelio.app.proxyTypeToString
import com.pelmelio.bianyun.R
import com.pelmelio.mvp.model.ProxyModel
import javax.inject.Inject

class NodeListAdapter @Inject constructor() : BaseQuickAdapter<ProxyModel, BaseViewHolder>(R.layout.item_node) {
    override fun convert(holder: BaseViewHolder, item: ProxyModel) {
        holder.setText(R.id.tv_name, item.title)
            .setText(R.id.tv_type, item.type?.let { proxyTypeToString(it) } ?: "")
            .setText(R.id.tv_delay, delayText(item.delay))
        holder.getView<ShadowLayout>(R.id.sl_item)
            .setLayoutBackground((if (item.checked) R.color.trans_7aced else R.color.white).asColor)
    }

    /**
     * A delay of 0 or less shows nothing. In value mode, 120 shows as "120ms". Otherwise
     * SIGNAL_LEVEL_BEST is checked before SIGNAL_LEVEL_GOOD, so a delay within both limits gets
     * the best label.
     */
    private fun delayText(delay: Int) = when {
        delay <= 0 -> ""
        ENV.APP.NODE_DELAY_SHOW_TYPE == ENV.APP.NODE_DELAY_SHOW_VALUE -> "${delay}ms"
        delay <= ENV.APP.SIGNAL_LEVEL_BEST -> "信号优"
        delay <= ENV.APP.SIGNAL_LEVEL_GOOD -> "信号良"
        else -> "信号差"
    }
}
