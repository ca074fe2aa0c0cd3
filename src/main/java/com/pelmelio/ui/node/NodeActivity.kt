/*
 * Builds the node picker screen. A coroutine asks the engine for group names on the IO dispatcher
 * and orders them, and only after that sets the ViewPager2 adapter with one NodeListFragment per
 * group. Every page's onSelectedDone finishes the activity, so picking a node returns to the
 * previous screen.
 */
package com.pelmelio.ui.node

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.github.kr328.clash.core.Clash
import com.pelmelio.bianyun.R
import com.pelmelio.utils.withClash
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/** One node list page per proxy group of the running engine, the home screen's group first. */
@AndroidEntryPoint(AppCompatActivity::class)
class NodeActivity : Hilt_NodeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_node)
        findViewById<android.view.View>(R.id.ib_back).setOnClickListener { finish() }
        lifecycleScope.launch {
            // A single withClash call yields both the home group (which may be null) and the list
            // of every group.
            val (home, all) = withClash { queryGroupNames(Clash.ProxyState.Selectable) to queryAllGroupNames() }
            // The home group goes first and is removed from the rest. For example, home "B" with
            // all [A, B, C] gives [B, A, C]; a null home gives all unchanged.
            val groups = listOfNotNull(home) + all.filter { it != home }
            findViewById<ViewPager2>(R.id.vp_node).adapter = object : FragmentStateAdapter(this@NodeActivity) {
                // There is always at least one page; with no groups, getOrElse gives that page an
                // empty group name.
                override fun getItemCount() = groups.size.coerceAtLeast(1)

                override fun createFragment(position: Int): Fragment =
                    NodeListFragment.instance(position, groups.getOrElse(position) { "" }).apply {
                        onSelectedDone = { finish() }
                    }
            }
        }
    }
}
