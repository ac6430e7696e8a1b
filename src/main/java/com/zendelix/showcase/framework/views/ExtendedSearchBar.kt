package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.google.android.material.search.SearchBar

/** Material search bar whose start and end margins can be read and set. */
class ExtendedSearchBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SearchBar(context, attrs) {

    fun getSearchBarMarginEnd(): Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0

    fun setSearchBarMarginStart(margin: Int) {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.marginStart = margin
            layoutParams = it
        }
    }
}
