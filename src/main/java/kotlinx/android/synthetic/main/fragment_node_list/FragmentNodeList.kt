/*
 * Gives fragments the fragment_node_list RecyclerView, looked up by id on each access.
 */
package kotlinx.android.synthetic.main.fragment_node_list

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.bianyun.R

val Fragment.recycler_view: RecyclerView get() = requireView().findViewById(R.id.recycler_view)
