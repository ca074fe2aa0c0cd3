/*
 * Fragment form of BaseActivity. The loading dialog is bound to the host activity in onAttach, and
 * the presenter is made in onViewCreated, so mPresenter stays null until the view exists.
 */
package com.pelmelio.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

abstract class BaseFragment<P : BasePresenter<*>>(private val loading: LoadingView = LoadingView()) :
    Fragment(), BaseView by loading {
    var mPresenter: P? = null
    var mActivity: FragmentActivity? = null

    abstract fun createPresenter(): P

    abstract fun initLayoutId(): Int

    abstract fun initView()

    open fun initData(arguments: Bundle?) {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = requireActivity()
        loading.context = mActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(initLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter's context is the host activity, not the fragment, and initData sees the
        // arguments before initView runs.
        mPresenter = createPresenter().apply { mContext = mActivity }
        initData(arguments)
        initView()
    }

    /**
     * A view that is torn down and rebuilt gets a new presenter, since onViewCreated makes one
     * each time.
     */
    override fun onDestroyView() {
        loading.hideLoading()
        mPresenter?.unregister()
        super.onDestroyView()
    }
}
