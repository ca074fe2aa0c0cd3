package com.pelmelio.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity<P : BasePresenter<*>> : AppCompatActivity(), BaseView {
    var mPresenter: P? = null
    private val loading = LoadingView { this }

    abstract fun createPresenter(): P

    abstract fun initLayoutId(): Int

    abstract fun initView()

    open fun initStatusBar() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(initLayoutId())
        mPresenter = createPresenter().apply { mContext = this@BaseActivity }
        initStatusBar()
        initView()
    }

    override fun onDestroy() {
        loading.hideLoading()
        mPresenter?.unregister()
        super.onDestroy()
    }

    override fun showLoading(text: String) = loading.showLoading(text)

    override fun hideLoading() = loading.hideLoading()

    override fun dismissLoading() = loading.hideLoading()

    override fun showError(msg: String?) = loading.showError(msg)

    override fun finishRefresh() {}
}
