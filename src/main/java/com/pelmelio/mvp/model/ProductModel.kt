/*
 * A Parcelable list of entries, each with four strings defaulting to empty and two flags.
 * @Parcelize generates the parcel code for both classes.
 */
package com.pelmelio.mvp.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ProductModel(
    val list: MutableList<ListBean> = ArrayList()
) : Parcelable {
    @Parcelize
    data class ListBean(
        val id: String = "",
        val url: String = "",
        val spa: String = "",
        val las: String = "",
        val xb: Boolean = false,
        val pe: Boolean = true
    ) : Parcelable
}
