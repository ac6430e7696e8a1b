/*
 * Builds a settings screen where the user picks which track statistic appears in each of five
 * display slots for the selected category tree. Three flows collected while the fragment is
 * started (selected category, category tree data and stats category descriptions) all lead to
 * refreshPreferences, which does nothing until the selected tree and both flow values exist. The
 * screen holds a header preference with the slots, one radio group per stats category, and a reset
 * button. Tapping a slot stores its index in the view model and rebuilds the screen, while
 * checking a radio writes that slot's type into TrackingSettings.
 */
package com.zendelix.showcase.ixvavio

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.ixvavio.TrackStatsViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.TrackStatsType
import com.zendelix.sdk.objects.platformdata.TrackStatsCategory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.views.CategorySelectionButton
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.settings.ButtonPreference
import com.zendelix.showcase.settings.RadioButtonPreference
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import settings.SettingsPreferenceFragment

class IxvaVioStatsPreferenceFragment : SettingsPreferenceFragment() {

    /**
     * Radio preferences keyed by stats type, in insertion order; a later entry for the same type
     * replaces the earlier one. An empty map is what makes refreshPreferences rebuild the whole
     * screen.
     */
    private val statsPreferences: MutableMap<TrackStatsType, RadioButtonPreference> = linkedMapOf()

    private lateinit var viewModel: TrackStatsViewModel
    private lateinit var trackingSettings: TrackingSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so selectedIndex and selectedCategoryTree survive configuration
        // changes such as rotation.
        viewModel = ViewModelProvider(this)[TrackStatsViewModel::class.java]
        trackingSettings = TrackingSettings(requireContext())

        // repeatOnLifecycle cancels the three collectors on stop and relaunches them on each
        // start, so the header and radios are refreshed again whenever the fragment is started.
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collect selected category
                launch {
                    MainActivity.selectedCategoryFlow().filterNotNull()
                        .collect { selectCategory(it) }
                }

                // collect category tree
                launch {
                    viewModel.categoryTreeData.collect {
                        refreshPreferences()
                    }
                }

                // collect track stats descriptions
                launch {
                    // BUSY is shown until the first value arrives; a null value then switches to
                    // an error message, and a non-null one to IDLE followed by a refresh.
                    loadingStateView?.state = LoadingStateView.State.BUSY

                    viewModel.trackStatsCategories.collect {
                        if (it != null) {
                            loadingStateView?.state = LoadingStateView.State.IDLE
                            refreshPreferences()
                        } else {
                            loadingStateView?.apply {
                                state = LoadingStateView.State.ERRONEOUS_MESSAGE
                                message = getString(R.string.unknown_error)
                            }
                        }
                    }
                }
            }
        }

        // Make sure there's always a selected index in landscape mode as soon as
        // anything is shown
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Checked once per onCreate; in portrait selectedIndex may stay at -1, which
            // rebuildScreen treats as no slot chosen.
            if (viewModel.selectedIndex < 0) {
                viewModel.selectedIndex = 0
            }
        }
    }

    /**
     * Only a different tree triggers work. It is stored before the refresh because
     * refreshPreferences reads it, and force rebuilds the radios so their default summaries match
     * the new tree.
     */
    private fun selectCategory(selectedCategory: CategoryTree) {
        if (selectedCategory != viewModel.selectedCategoryTree) {
            viewModel.selectedCategoryTree = selectedCategory
            refreshPreferences(force = true)
        }
    }

    /**
     * Children whose name maps to UNKNOWN get no radio, and the group is attached only if at least
     * one child remains, so an all-unknown category adds no empty heading.
     */
    private fun addCategory(trackStatsCategory: TrackStatsCategory) {
        val preferenceGroup = createPreferenceGroup(requireContext(),
            trackStatsCategory.title, null, false
        )

        val preferences: MutableList<RadioButtonPreference> = mutableListOf()

        trackStatsCategory.children.forEach { entry ->
            val statsType = TrackStatsType.from(entry.name)

            val isUnknown = statsType == TrackStatsType.UNKNOWN
            if (!isUnknown) {
                val preference = RadioButtonPreference(requireContext()).apply {
                    isPersistent = false
                    key = entry.name
                    title = entry.title
                    isChecked = false
                    isEnabled = true
                    // Gives the default summary to the radio whose type equals the tree's own type
                    // at the selected slot. This compares against the tree's list, not the
                    // resolved list updateSelection uses: if the tree has X in slot 2, X gets the
                    // summary even when the user chose Y.
                    viewModel.selectedCategoryTree?.trackStatsTypes
                        ?.takeIf { statsType == it.getOrNull(viewModel.selectedIndex) }
                        ?.apply {
                            summary = getString(R.string.translate_default)
                        }
                    // Writes the chosen type for the selected slot of the current tree, updates
                    // the header and re-checks the radios; returning false when no tree is
                    // selected rejects the change.
                    onPreferenceChangeListener =
                        Preference.OnPreferenceChangeListener { _, _ ->
                            viewModel.selectedCategoryTree?.id?.let { categoryId ->
                                val index = viewModel.selectedIndex
                                trackingSettings.setStatsType(categoryId, index, statsType)
                                headerPreference?.selectStatsType(statsType)
                                refreshPreferences()
                                true
                            } ?: false
                        }
                }
                // Registering the radio here lets updateSelection find it by type without walking
                // the preference groups.
                preferences.add(preference).also { statsPreferences[statsType] = preference }
            }
        }

        if (preferences.size > 0) {
            preferenceScreen.addPreference(preferenceGroup)
            preferences.forEach { preferenceGroup.addPreference(it) }
        }
    }

    /**
     * Set by rebuildScreen and replaced on every rebuild; the radio listeners and
     * refreshPreferences reach the slot display through it.
     */
    private var headerPreference: HeaderPreference? = null

    /**
     * Adds, in order, the header, then either the slot prompt or one group per stats category, and
     * last the reset button. This keeps the header at the top, where the reset handler scrolls.
     */
    private fun rebuildScreen(trackStatsCategories: List<TrackStatsCategory>) {
        preferenceScreen.removeAll()

        val header = HeaderPreference(requireContext()).apply {
            key = "header"
            isPersistent = false
            isSelectable = false
        }
        preferenceScreen.addPreference(header)
        headerPreference = header

        // With no slot chosen, only the prompt message is shown and no radios are created.
        if (viewModel.selectedIndex == -1) {
            loadingStateView?.state = LoadingStateView.State.IDLE_MESSAGE
            loadingStateView?.apply {
                message = getString(R.string.trackcustomize_select_slot_message)
            }
        } else {
            loadingStateView?.state = LoadingStateView.State.IDLE

            for (trackStatsCategory in trackStatsCategories) {
                addCategory(trackStatsCategory)
            }
        }

        // Reset calls resetStatsTypes for the current tree with null as the second argument,
        // scrolls back to the header and refreshes without forcing. That updates the checks and
        // slot titles but keeps the existing radios.
        preferenceScreen.addPreference(ButtonPreference(requireContext()).apply {
            layoutResource = com.zendelix.alpeadriatrail.R.layout.preference_button_destroy_link
            title = getString(R.string.resetToDefault)
            setOnButtonClickListener {
                val categoryId = viewModel.selectedCategoryTree?.id
                if (categoryId != null) {
                    trackingSettings.resetStatsTypes(categoryId, null)
                    scrollToPreference("header")
                    refreshPreferences()
                }
            }
        })
    }

    /**
     * Checks only the radio whose type sits at the selected slot of the resolved list; e.g. types
     * [A, B, C] with index 1 check B alone. An index of -1 or past the end gives null, and an
     * UNKNOWN entry never matches, so every radio ends unchecked.
     */
    private fun updateSelection(trackStatsTypes: List<TrackStatsType>) {
        val selectedTrackStatsType =
            trackStatsTypes.getOrNull(viewModel.selectedIndex)
        for (entry in statsPreferences.entries) {
            val statsType = entry.key
            val preference = entry.value
            preference.isChecked =
                statsType == selectedTrackStatsType && selectedTrackStatsType != TrackStatsType.UNKNOWN
        }
    }

    /**
     * All three inputs must be present or the call returns silently; each collector calls it again
     * on its next value. Stored preferred types are resolved against the tree data before use.
     */
    private fun refreshPreferences(force: Boolean = false) {
        val categoryTree = viewModel.selectedCategoryTree ?: return
        val categoryTreeData = viewModel.categoryTreeData.value ?: return
        val trackStatsCategories = viewModel.trackStatsCategories.value ?: return
        val preferredStatsTypes = trackingSettings.getStatsTypes(categoryTree.id)
        val trackStatsTypes =
            TrackStatsHelper.resolveStatsTypes(
                categoryTreeData,
                categoryTree.id,
                preferredStatsTypes
            )

        // Plain value updates only re-check radios; recreating preferences happens when none exist
        // yet or when a caller forces it after a category change or slot tap.
        if (statsPreferences.isEmpty() || force) {
            rebuildScreen(trackStatsCategories)
        }

        headerPreference?.refresh()
        updateSelection(trackStatsTypes)
    }

    /**
     * Add first preference: selection button with the stats display, which is updated
     * when the preference selection changes.
     */
    private inner class HeaderPreference
        /**
         * Inner, so it reads the fragment's viewModel and trackingSettings directly; JvmOverloads
         * generates both a one-argument and a two-argument constructor.
         */
        @JvmOverloads
        constructor(
            context: Context,
            attrs: AttributeSet? = null
        ) : Preference(context, attrs) {

        private var categoryButton: CategorySelectionButton? = null

        // Slot backgrounds and titles in slot order 0 to 4, used by refresh for colouring and
        // labels.
        private val statsViews = mutableListOf<View>()
        private val statsTitles = mutableListOf<TextView>()

        init {
            layoutResource = com.zendelix.alpeadriatrail.R.layout.preference_track_stats_header
        }

        override fun onBindViewHolder(holder: PreferenceViewHolder) {
            super.onBindViewHolder(holder)

            // Cleared on each bind so a rebind does not append a second set of views and shift the
            // indices refresh relies on.
            statsViews.clear()
            statsTitles.clear()

            val itemView = holder.itemView
            val statsFragment = this@IxvaVioStatsPreferenceFragment

            itemView.apply {
                // Heights are only reliable after layout. If the row is already laid out the
                // minimum height is set now; otherwise a one-shot layout listener sets it once
                // sizes are known.
                if (isLaidOut && !isLayoutRequested) {
                    val parentView = statsFragment.view
                    if (parentView != null) {
                        val parentHeight = parentView.height
                        // With no slot selected, the header fills the fragment's height minus 128
                        // dp; e.g. a 1600 px view at density 2.0 gives 1600 - 256 = 1344 px. Once
                        // a slot is selected, the minimum drops back to 0.
                        val minimumHeight =
                            if (viewModel.selectedIndex == -1) (parentHeight - 128 * statsFragment.resources.displayMetrics.density).toInt() else 0
                        if (minimumHeight != itemView.minimumHeight) {
                            itemView.minimumHeight = minimumHeight
                        }
                    }
                } else {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // Removed at once so the listener acts a single time, not on every
                            // later layout.
                            v.removeOnLayoutChangeListener(this)
                            val parentView = statsFragment.view
                            if (parentView != null) {
                                val parentHeight = parentView.height
                                val minimumHeight =
                                    if (viewModel.selectedIndex == -1) (parentHeight - 128 * statsFragment.resources.displayMetrics.density).toInt() else 0
                                if (minimumHeight != itemView.minimumHeight) {
                                    itemView.minimumHeight = minimumHeight
                                }
                            }
                        }
                    })
                }
            }

            categoryButton = itemView.findViewById(com.zendelix.alpeadriatrail.R.id.selection_button_category)
            categoryButton?.setOnClickListener {
                TrackCategoryPicker.newInstance().show(
                    statsFragment.childFragmentManager,
                    "track_category_picker",
                )
            }

            val statsFields = listOf<View>(
                itemView.findViewById(com.zendelix.alpeadriatrail.R.id.stats_field1),
                itemView.findViewById(com.zendelix.alpeadriatrail.R.id.stats_field2),
                itemView.findViewById(com.zendelix.alpeadriatrail.R.id.stats_field3),
                itemView.findViewById(com.zendelix.alpeadriatrail.R.id.stats_field4),
                itemView.findViewById(com.zendelix.alpeadriatrail.R.id.stats_field5),
            )

            for ((index, statsField) in statsFields.withIndex()) {
                val view = statsField.findViewById<View>(com.zendelix.alpeadriatrail.R.id.background)
                val title = statsField.findViewById<TextView>(com.zendelix.alpeadriatrail.R.id.title)
                statsViews.add(view)
                statsTitles.add(title)

                // Tapping slot N makes N the selected index and forces a rebuild. The radio list
                // therefore appears if it was hidden at index -1, and its default summaries follow
                // the new slot.
                view.setOnClickListener {
                    statsFragment.viewModel.selectedIndex = index
                    statsFragment.refreshPreferences(true)
                }
            }

            refresh()
        }

        // Persists the type for the given slot of the current tree and redraws the header; does
        // nothing without a selected tree.
        fun setStatsTypeAt(index: Int, statsType: TrackStatsType) {
            val categoryTree = viewModel.selectedCategoryTree
            if (categoryTree != null) {
                trackingSettings.setStatsType(categoryTree.id, index, statsType)
                refresh()
            }
        }

        fun selectStatsType(statsType: TrackStatsType) {
            setStatsTypeAt(viewModel.selectedIndex, statsType)
        }

        // Sets the category button and each slot title from the resolved types, using UNKNOWN's
        // title for slots past the list end, then highlights only the selected slot. Missing tree
        // data returns before the highlight step, while a missing tree skips only the titles.
        fun refresh() {
            val categoryTree = viewModel.selectedCategoryTree
            if (categoryTree != null) {
                categoryButton?.setCategory(categoryTree)

                val categoryTreeData = viewModel.categoryTreeData.value ?: return
                val preferredStatsTypes =
                    trackingSettings.getStatsTypes(categoryTree.id)
                val trackStatsTypes = TrackStatsHelper.resolveStatsTypes(
                    categoryTreeData, categoryTree.id, preferredStatsTypes
                )

                statsTitles.forEachIndexed { index, textView ->
                    val trackStatsType = trackStatsTypes.getOrNull(index) ?: TrackStatsType.UNKNOWN
                    textView.text = TrackStatsHelper.getTitle(trackStatsType, context)
                }
            }

            statsViews.forEachIndexed { index, view ->
                view.setBackgroundColor(
                    context.getColor(
                        if (viewModel.selectedIndex == index) {
                            R.color.customer_colors__link
                        } else {
                            com.zendelix.skyline.R.color.transparent
                        }
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Takes no arguments; all state comes from the view model, TrackingSettings and the
         * collected flows.
         */
        fun newInstance(): IxvaVioStatsPreferenceFragment =
            IxvaVioStatsPreferenceFragment()
    }

}
