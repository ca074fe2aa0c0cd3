/*
 * Two home-screen dialogs built from ControlBean data. The first shows a notice as a tips dialog
 * with a single button. The second lists navigation rows; tapping a row closes the dialog and
 * sends that row's URL to the home fragment's presenter as a quick-login request. setData can be
 * called again because it clears the old rows first, and show(block) runs the block before the
 * dialog appears.
 */
package com.pelmelio.ui.home

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.widget.LinearLayout
import com.pelmelio.app.getDp
import com.pelmelio.mvp.request.QuickLoginRequest
import com.pelmelio.mvp.response.ControlBean
import com.pelmelio.view.MyTextView
import com.pelmelio.view.TipsDialog

class HomeNoticeDialog(activity: Activity, notice: ControlBean.NoticeItemBean) : TipsDialog(activity) {
    init {
        // A null title or null content shows as empty text.
        title(notice.title ?: "")
        content(notice.content ?: "")
        positive("好的")
        // TipsDialog's constructor shows the cancel button, so it is hidden here to leave one
        // button.
        hideNegative()
    }
}

/** The home navigation's entries; each opens its panel page through a quick-login URL. */
class HomeNavDialog(private val activity: Activity) : Dialog(activity) {
    private val list = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 10.getDp(), 0, 10.getDp())
    }

    init {
        // The width is fixed at 300.getDp() and the height grows with the rows.
        setContentView(list, ViewGroup.LayoutParams(300.getDp(), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setData(homeNav: ControlBean.HomeNavBean) {
        // Clearing first means a repeated call replaces the rows instead of adding to them.
        list.removeAllViews()
        homeNav.list?.forEach { item ->
            list.addView(MyTextView(activity).apply {
                text = item.title
                textSize = 16f
                setPadding(20.getDp(), 12.getDp(), 20.getDp(), 12.getDp())
                setOnClickListener {
                    dismiss()
                    // This finds the HomeFragment among the activity's fragments. If the activity
                    // is not a FragmentActivity or holds no HomeFragment, the tap only dismisses.
                    val home = (activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager
                        ?.fragments?.firstOrNull { it is HomeFragment } as? HomeFragment
                    // A null url is sent as an empty string.
                    home?.mPresenter?.quickLoginUrl(QuickLoginRequest(item.url ?: ""))
                }
            })
        }
    }

    fun show(block: HomeNavDialog.() -> Unit) {
        block()
        show()
    }
}
