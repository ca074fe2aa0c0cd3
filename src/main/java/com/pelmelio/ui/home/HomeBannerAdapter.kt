/*
 * Feeds the home banner with one full-size text row per HomeBannerModel; each row shows only that
 * model's title, centred vertically.
 */
package com.pelmelio.ui.home

import android.view.Gravity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.app.getDp
import com.pelmelio.mvp.model.HomeBannerModel
import com.pelmelio.view.MyTextView
import com.youth.banner.adapter.BannerAdapter

class HomeBannerAdapter(list: List<HomeBannerModel>) :
    BannerAdapter<HomeBannerModel, HomeBannerAdapter.Holder>(list) {

    class Holder(val view: MyTextView) : RecyclerView.ViewHolder(view)

    /**
     * The row is built in code rather than inflated, and MATCH_PARENT in both directions makes
     * each text fill its banner page.
     */
    override fun onCreateHolder(parent: ViewGroup, viewType: Int) = Holder(MyTextView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        gravity = Gravity.CENTER_VERTICAL
        /**
         * Padding goes only on the left and right sides, so vertical placement comes from gravity
         * alone.
         */
        setPadding(16.getDp(), 0, 16.getDp(), 0)
    })

    override fun onBindView(holder: Holder, data: HomeBannerModel, position: Int, size: Int) {
        holder.view.text = data.title
    }
}
