/*
 * Extension properties that let fragment code reach fragment_home views by id, in the style of
 * synthetic view accessors. Each getter calls requireView() and then findViewById on every access,
 * so nothing is cached. Reading a property before the fragment has a view, or after its view is
 * destroyed, throws IllegalStateException from requireView. Each property's declared type is the
 * type callers receive.
 */
package kotlinx.android.synthetic.main.fragment_home

import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.lihang.ShadowLayout
import com.pelmelio.bianyun.R
import com.pelmelio.mvp.model.HomeBannerModel
import com.pelmelio.ui.home.HomeBannerAdapter
import com.pelmelio.view.MyTextView
import com.pelmelio.view.ServiceMapView
import com.youth.banner.Banner

val Fragment.status_bar_view: View get() = requireView().findViewById(R.id.status_bar_view)
val Fragment.psv: ServiceMapView get() = requireView().findViewById(R.id.psv)
val Fragment.iv_nav: ImageView get() = requireView().findViewById(R.id.iv_nav)
val Fragment.tv_app_name: MyTextView get() = requireView().findViewById(R.id.tv_app_name)
val Fragment.tv_mode: MyTextView get() = requireView().findViewById(R.id.tv_mode)
val Fragment.sl_connect: ShadowLayout get() = requireView().findViewById(R.id.sl_connect)
val Fragment.sl_connect_shadow: ShadowLayout get() = requireView().findViewById(R.id.sl_connect_shadow)
val Fragment.iv_connect: ImageView get() = requireView().findViewById(R.id.iv_connect)
val Fragment.tv_connect: MyTextView get() = requireView().findViewById(R.id.tv_connect)
val Fragment.tv_state: MyTextView get() = requireView().findViewById(R.id.tv_state)
val Fragment.chronometer: Chronometer get() = requireView().findViewById(R.id.chronometer)
val Fragment.ll_node: LinearLayout get() = requireView().findViewById(R.id.ll_node)
val Fragment.tv_node_name: MyTextView get() = requireView().findViewById(R.id.tv_node_name)
val Fragment.iv_node: ImageView get() = requireView().findViewById(R.id.iv_node)
val Fragment.sl_banner: ShadowLayout get() = requireView().findViewById(R.id.sl_banner)
/**
 * The generic arguments are not checked at runtime; they only let callers use HomeBannerModel and
 * HomeBannerAdapter without casting.
 */
val Fragment.banner_view: Banner<HomeBannerModel, HomeBannerAdapter> get() = requireView().findViewById(R.id.banner_view)
