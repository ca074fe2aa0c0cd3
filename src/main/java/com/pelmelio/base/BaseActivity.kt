/*
 * Base for screens that have a presenter. LoadingView answers every BaseView call by delegation.
 * onCreate binds the dialog to this activity, sets the layout, creates the presenter with this
 * activity as its context, then runs initStatusBar and initView, so both may use views and
 * mPresenter. onDestroy closes the dialog and unregisters the presenter before the superclass
 * tears down.
 */
package com.pelmelio.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity<P : BasePresenter<*>>(private val loading: LoadingView = LoadingView()) :
    AppCompatActivity(), BaseView by loading {
    var mPresenter: P? = null

    abstract fun createPresenter(): P

    abstract fun initLayoutId(): Int

    abstract fun initView()

    open fun initStatusBar() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loading.context = this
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
}
