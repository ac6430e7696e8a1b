package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.material.chip.Chip
import com.google.android.material.search.SearchView
import com.zendelix.alpeadriatrail.R
import suggest.SearchAreaChip

/**
 * Material search view with a search area chip (the area the search is limited to) and a container
 * for the suggestions.
 */
class ExtendedSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SearchView(context, attrs) {

    fun interface SearchAreaChipListener {
        fun onSearchAreaChipChanged(previous: SearchAreaChip?, current: SearchAreaChip?)
    }

    private val chipListeners = mutableListOf<SearchAreaChipListener>()
    // One id for every instance: a suggest fragment kept by the fragment manager finds its container again
    // when the view is recreated (back navigation).
    private val suggestionContainer = FrameLayout(context).apply { id = CONTAINER_ID }
    private var searchAreaChip: SearchAreaChip? = null
    // Shows the area; a tap switches between everywhere and the visible map area.
    private val areaChipView = Chip(context).apply {
        id = R.id.search_area_chip
        setOnClickListener { changeSearchAreaChip(if (searchAreaChip == SearchAreaChip.Everywhere) SearchAreaChip.Reset else SearchAreaChip.Everywhere) }
    }

    init {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(areaChipView)
            addView(suggestionContainer)
        })
        showSearchAreaChip()
    }

    private fun showSearchAreaChip() {
        areaChipView.text = when (val chip = searchAreaChip) {
            is SearchAreaChip.Region -> chip.title
            SearchAreaChip.Everywhere -> context.getString(R.string.search_area_everywhere)
            else -> context.getString(R.string.search_area_visible)
        }
    }

    fun getSuggestionContainerId(): Int = suggestionContainer.id

    fun getSearchAreaChip(): SearchAreaChip? = searchAreaChip

    /** Sets the chip without telling the listeners. */
    fun setSearchAreaChip(chip: SearchAreaChip?) {
        searchAreaChip = chip
        showSearchAreaChip()
    }

    /** Sets the chip and tells the listeners. */
    fun changeSearchAreaChip(chip: SearchAreaChip?) {
        val previous = searchAreaChip
        searchAreaChip = chip
        showSearchAreaChip()
        chipListeners.forEach { it.onSearchAreaChipChanged(previous, chip) }
    }

    fun addSearchAreaChipListener(listener: SearchAreaChipListener) {
        chipListeners.add(listener)
    }

    private companion object {
        val CONTAINER_ID = View.generateViewId()
    }
}
