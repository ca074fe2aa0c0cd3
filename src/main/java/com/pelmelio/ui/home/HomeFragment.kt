/*
 * Drives the home screen of a proxy client: it shows whether the Clash service is running, the
 * selected node and routing mode, a banner of notices, and buttons that start or stop the service
 * or open other screens. initView asks the presenter for availability and notices, applies the
 * cached control data, registers a broadcast receiver and draws the connect state. The presenter
 * answers through the HomeContract.View callbacks; onResume requests clashInfo, whose callback
 * onClashInfo in turn requests clashMode. Service broadcasts either redraw the connect state or
 * trigger a new clashInfo request, and onDestroyView unregisters the receiver that initView
 * registered.
 */
package com.pelmelio.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.SystemClock
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import androidx.core.os.bundleOf
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.load
import coil.transform.CircleCropTransformation
import com.github.gzuliyujiang.wheelpicker.OptionPicker
import com.github.kr328.clash.common.compat.fromHtmlCompat
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.constants.Permissions
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.TunnelState.Mode
import com.gyf.immersionbar.ktx.statusBarHeight
import com.pelmelio.bianyun.R
import com.pelmelio.app.MyApp
import com.pelmelio.app.getAsColor
import com.pelmelio.app.getDp
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.app.removeLinksUnderline
import com.pelmelio.app.setParams
import com.pelmelio.app.toastSuccess
import com.pelmelio.base.BaseFragment
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.mvp.contract.HomeContract
import com.pelmelio.mvp.model.HomeBannerModel
import com.pelmelio.mvp.presenter.HomePresenter
import com.pelmelio.mvp.response.ConfigBean
import com.pelmelio.mvp.response.ControlBean.HomeNavBean
import com.pelmelio.mvp.response.NoticeBean
import com.pelmelio.net.ApiException
import com.pelmelio.remote.Remote
import com.pelmelio.ui.node.NodeActivity
import com.pelmelio.utils.DialogQueueUtils
import com.pelmelio.utils.icon
import com.pelmelio.utils.stopClashService
import com.pelmelio.view.MyTextView
import com.pelmelio.view.TipsDialog
import com.youth.banner.config.BannerConfig
import com.youth.banner.config.IndicatorConfig
import com.youth.banner.indicator.CircleIndicator
import im.crisp.client.Crisp
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : BaseFragment<HomePresenter>(), HomeContract.View, View.OnClickListener {

    // Read from Remote.broadcasts on every access, so each check sees the current service state
    // rather than a cached value.
    private val clashRunning: Boolean
        get() = Remote.broadcasts.clashRunning


    // Built lazily because mActivity is needed; the SVG decoder lets node icons in SVG format load
    // through this loader alongside Coil's default formats.
    private val mImageLoader by lazy {
        ImageLoader.Builder(mActivity!!)
            .components {
                add(SvgDecoder.Factory())
            }
            .build()
    }

    // Service start, stop and recreate only need a redraw, while profile and override changes may
    // alter the selected node, so they re-query through clashInfo, whose callback also redraws.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intents.ACTION_CLASH_STARTED, Intents.ACTION_CLASH_STOPPED, Intents.ACTION_SERVICE_RECREATED ->
                    changeConnectUi()
                Intents.ACTION_PROFILE_LOADED, Intents.ACTION_PROFILE_CHANGED,
                Intents.ACTION_OVERRIDE_CHANGED, Intents.ACTION_PROFILE_UPDATE_COMPLETED,
                Intents.ACTION_PROFILE_UPDATE_FAILED -> mPresenter?.clashInfo()
            }
        }
    }

    override fun createPresenter(): HomePresenter {
        return HomePresenter(this)
    }

    override fun initLayoutId(): Int = R.layout.fragment_home

    override fun initView() {
        mPresenter?.availability()
        status_bar_view.setParams(height = statusBarHeight)
        psv.setImageId(R.drawable.ic_service_map)
        iv_nav.setOnClickListener(this)
        tv_app_name.setOnClickListener(this)
        tv_mode.setOnClickListener(this)
        sl_connect.setOnClickListener(this)
        ll_node.setOnClickListener(this)
        // Setting the base to now makes the idle chronometer read zero until a connection starts
        // it.
        chronometer.base = SystemClock.elapsedRealtime()
        // Stays hidden unless onNotice finds at least one notice to show.
        sl_banner.visibility = View.GONE
        mPresenter?.notice()

        // Both are hidden first; initNav or the fallback then makes exactly one visible, and if
        // controlData is null both stay hidden.
        iv_nav.visibility = View.GONE
        tv_app_name.visibility = View.GONE
        ConfigHelper.getInstance().controlData?.run {
            // Crisp is configured only when an id is present and non-empty.
            if (crispId != null && crispId!!.isNotEmpty()) {
                Crisp.configure(MyApp.context, crispId!!)
            }
            homeNav?.let {
                initNav(it)
            } ?: run {
                tv_app_name.visibility = View.VISIBLE
            }

            // Only notices whose show flag is exactly true are queued; show() is still called if
            // every flag is false.
            if (!noticeList.isNullOrEmpty()) {
                val queueUtils = DialogQueueUtils()
                noticeList?.forEach {
                    if (it.show == true) {
                        queueUtils.add(HomeNoticeDialog(mActivity!!, it))
                    }
                }
                queueUtils.show()
            }
        }
        // Passing the permission means only senders holding RECEIVE_SELF_BROADCASTS reach this
        // receiver; the null scheduler delivers onReceive on the main thread.
        mActivity?.registerReceiver(
            receiver, IntentFilter().apply {
                addAction(Intents.ACTION_CLASH_STARTED)
                addAction(Intents.ACTION_CLASH_STOPPED)
                addAction(Intents.ACTION_PROFILE_LOADED)
                addAction(Intents.ACTION_PROFILE_CHANGED)
                addAction(Intents.ACTION_OVERRIDE_CHANGED)
                addAction(Intents.ACTION_SERVICE_RECREATED)
                addAction(Intents.ACTION_PROFILE_UPDATE_COMPLETED)
                addAction(Intents.ACTION_PROFILE_UPDATE_FAILED)
            },
            Permissions.RECEIVE_SELF_BROADCASTS, null
        )

        // Draws the state present at registration, since no broadcast arrives for it.
        changeConnectUi()
    }

    // Stays null unless initNav accepts the data, in which case a tap on iv_nav does nothing.
    private var mHomeNavBean: HomeNavBean? = null

    private fun initNav(homeNav: HomeNavBean) {
        // show must be exactly true and the list non-empty; a null show counts as hidden.
        if (homeNav.show != true || homeNav.list.isNullOrEmpty()) {
            iv_nav.visibility = View.GONE
            tv_app_name.visibility = View.VISIBLE
            return
        }
        iv_nav.visibility = View.VISIBLE
        tv_app_name.visibility = View.GONE
        mHomeNavBean = homeNav
    }

    private var mChronometerStarted = false

    private fun changeConnectUi() {
        if (clashRunning) {
            sl_connect_shadow.setLayoutBackground(getAsColor(R.color.trans_1a047))
            sl_connect.setLayoutBackground(getAsColor(R.color.blue_677))
            iv_connect.imageTintList = ColorStateList.valueOf(getAsColor(R.color.white))
            tv_connect.setTextColor(getAsColor(R.color.white))
            tv_connect.text = "点击断开"
            tv_state.setTextColor(getAsColor(R.color.blue_677))
            tv_state.text = "已连接"
            // The flag keeps repeated "running" broadcasts and onClashInfo calls from restarting
            // the timer, so elapsed time counts from the first connect this view shows, not from
            // the latest redraw.
            if (!mChronometerStarted) {
                chronometer.base = SystemClock.elapsedRealtime()
                chronometer.start()
                mChronometerStarted = true
            }

            psv.startScroll()
        } else {
            sl_connect_shadow.setLayoutBackground(getAsColor(R.color.trans_7aced))
            sl_connect.setLayoutBackground(getAsColor(R.color.white))
            iv_connect.imageTintList = ColorStateList.valueOf(getAsColor(R.color.blue_677))
            tv_connect.setTextColor(getAsColor(R.color.black))
            tv_connect.text = "点击连接"
            tv_state.setTextColor(getAsColor(R.color.black_90a))
            tv_state.text = "未连接"


            // Node and mode views are hidden here and return only through onClashInfo and
            // onClashMode; INVISIBLE keeps the node row's layout space while GONE drops the mode
            // label's.
            tv_mode.visibility = View.GONE
            ll_node.visibility = View.INVISIBLE
            if (mChronometerStarted) {
                // Resetting the base before stopping leaves the display at zero instead of the
                // last elapsed time.
                chronometer.base = SystemClock.elapsedRealtime()
                chronometer.stop()
                mChronometerStarted = false
            }

            psv.stopScroll()
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the scroll that onPause stopped, but only while connected, matching
        // changeConnectUi.
        if (clashRunning) {
            psv.startScroll()
        }
        // Refreshes on every return to the screen, since the service or profile may have changed
        // while it was not visible.
        mPresenter?.checkSub()
        mPresenter?.clashInfo()
    }

    override fun onPause() {
        super.onPause()
        psv.stopScroll()
    }

    // Redraws the connect state first, then fills in the node name and icon, then asks for the
    // mode so onClashMode can show the label.
    override fun onClashInfo(group: ProxyGroup, now: String) {
        changeConnectUi()
        ll_node.visibility = View.VISIBLE
        tv_node_name.text = now
        // The same drawable serves as placeholder and error image, so a missing icon looks like a
        // pending one.
        iv_node.load(icon(now), mImageLoader) {
            crossfade(true)
            error(R.drawable.ic_un)
            placeholder(R.drawable.ic_un)
            transformations(CircleCropTransformation())
        }
        mPresenter?.clashMode()
    }

    private var mMode: Mode? = null

    override fun onClashMode(mode: Mode) {
        mMode = mode
        tv_mode.visibility = View.VISIBLE
        // Maps all four modes; the picker in selectMode only offers the first two.
        tv_mode.text = when (mode) {
            Mode.Rule -> "智能模式"
            Mode.Global -> "全局模式"
            Mode.Direct -> "直连模式"
            Mode.Script -> "脚本模式"
        }
    }

    override fun onChangeMode() {
        mPresenter?.clashMode()
    }


    // Views are matched by identity against the synthetic view references.
    override fun onClick(v: View?) {
        when (v) {
            iv_nav -> {
                mHomeNavBean?.let { bean ->
                    HomeNavDialog(mActivity!!).show {
                        setData(bean)
                    }
                }
            }
            tv_app_name -> {
                mPresenter?.config()
            }
            sl_connect -> {
                // The same button toggles: it stops the service when running and asks the
                // presenter to start it otherwise.
                if (clashRunning) {
                    mActivity?.stopClashService()
                } else {
                    mPresenter?.startClash()
                }
            }
            tv_mode -> {
                selectMode()
            }
            ll_node -> {
                mActivity?.let {
                    // Opens NodeActivity with an empty extras bundle.
                    it.startActivity(Intent(it, NodeActivity::class.java).putExtras(bundleOf()))
                }
            }
        }
    }

    private fun selectMode() {
        val modes = arrayListOf("智能模式", "全局模式")
        // Only Global selects position 1; Rule, Direct, Script or a null mode preselect position
        // 0, so with Direct active the picker opens on the first entry.
        val index = if (mMode == Mode.Global) 1 else 0
        OptionPicker(mActivity!!).apply {
            setTitle("切换模式")
            setData(modes)
            setDefaultPosition(index)
            setOnOptionPickedListener { position, _ ->
                val mode = if (position == 1) {
                    Mode.Global
                } else {
                    Mode.Rule
                }
                // Picking the current mode does nothing, so no presenter call or toast follows.
                if (mMode == mode) return@setOnOptionPickedListener
                // Choosing Global shows a toast before the change request.
                if (mode == Mode.Global) {
                    toastSuccess("仅本次有效")
                }
                mPresenter?.changeMode(mode)
            }
        }.show()
    }

    override fun availability(available: Boolean) {
        // The availability flag is inverted before being passed to getSub.
        mPresenter?.getSub(!available)
    }

    // A failed notice request keeps the banner hidden.
    override fun onNoticeError(e: ApiException.RespException) {
        sl_banner.visibility = View.GONE
    }

    override fun onNotice(list: List<NoticeBean>) {
        if (list.isEmpty()) return
        val bannerList = arrayListOf<HomeBannerModel>()
        list.forEach {
            // Keeps notices with show equal to 1 whose tags do not contain the marker string; null
            // tags pass the check.
            if (it.show == 1 && it.tags?.contains("MTHIDE") != true) {
                bannerList.add(HomeBannerModel().apply {
                    this.id = it.id
                    this.title = it.title
                    this.content = it.content
                    this.imgUrl = it.img_url
                    this.time = it.created_at
                })
            }
        }
        // If filtering removes every notice the banner stays hidden.
        if (bannerList.isEmpty()) return
        sl_banner.visibility = View.VISIBLE
        // The lifecycle observer ties banner playback to the activity; the indicator sits on the
        // right with the library's default margin on its right side and 10dp on its bottom.
        banner_view.addBannerLifecycleObserver(mActivity)
            .setAdapter(HomeBannerAdapter(bannerList))
            .setIndicator(CircleIndicator(mActivity))
            .setIndicatorGravity(IndicatorConfig.Direction.RIGHT)
            .setIndicatorWidth(BannerConfig.INDICATOR_NORMAL_WIDTH, BannerConfig.INDICATOR_NORMAL_WIDTH)
            .setIndicatorMargins(
                IndicatorConfig.Margins(
                    0,
                    0,
                    BannerConfig.INDICATOR_MARGIN,
                    getDp(10)
                )
            )
            .setOnBannerListener { data, position ->
                if (data is HomeBannerModel) {
                    TipsDialog(mActivity!!).show {
                        // A null title becomes an empty string so the dialog still opens.
                        title(data.title ?: "")
                        // The content view is looked up through com.pelmelio.R rather than the
                        // imported R, since that id lives in the other resource package.
                        findViewById<MyTextView>(com.pelmelio.R.id.tv_content).apply {
                            // Content is rendered as HTML and made selectable with clickable
                            // links.
                            text = (data.content ?: "").fromHtmlCompat()
                            setTextIsSelectable(true)
                            movementMethod = LinkMovementMethod.getInstance()
                            setLinkTextColor(getAsColor(R.color.blue_677))
                            gravity = Gravity.START
                            removeLinksUnderline(this)
                        }
                        positive("好的")
                        hideNegative()
                    }
                }
            }
    }

    override fun onQuickLoginUrl(url: String) {
        mActivity?.openBrowserUrl(url)
    }

    override fun onConfig(bean: ConfigBean) {
        mActivity?.let {
            // Falls back in order: the response's app_url, then the cached appUrl, then baseUrl;
            // with app_url null and appUrl set, appUrl opens.
            val url =
                bean.app_url ?: ConfigHelper.getInstance().appUrl ?: ConfigHelper.getInstance().baseUrl
            it.openBrowserUrl(url)
        }
    }

    override fun onConfigError(e: ApiException.RespException) {
        mActivity?.let {
            // On error the response is skipped and the cached appUrl, or else baseUrl, is opened.
            val url = ConfigHelper.getInstance().appUrl ?: ConfigHelper.getInstance().baseUrl
            it.openBrowserUrl(url)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the scroll animation so it does not outlive the view.
        psv.stopScroll()
        // The flag belongs to this view's chronometer; a recreated view starts its own.
        mChronometerStarted = false
        // Pairs the registration made in initView.
        mActivity?.unregisterReceiver(receiver)
    }
}
