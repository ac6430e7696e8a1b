/*
 * Edits or creates a Condition through an EditViewModel, binding three text fields, an inspection
 * date, an activity and a condition type to the view model's builder and re-rendering them
 * whenever onDataChanged delivers new data. For a new report it leads the user through child
 * pickers in the sub-module container: a condition category picker when the category is the
 * untitled id "8502" and the dms flag is on, then a point geometry picker, with the edit sheet
 * hidden while the map picker is shown. Three flags are saved across recreation.
 * forwardToCategoryPicker and forwardToGeometryPicker stop the pickers from reopening on every
 * data update, and shouldCloseFragment decides whether back leaves the module or reopens the
 * pickers. onRequestClose and closeChildFragments either restore the sheet or pop the parent back
 * stack when a picker closes.
 */
package app.ui

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.Nullable
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStateAtLeast
import app.binding.ViewBinder
import app.categories.CategoryLoader
import app.categorypicker.CategoryPickerFragment
import app.common.ColorUtils
import app.common.EditTextWatcher
import app.common.TextBinder
import app.datepicker.DatePickerFragment
import app.dates.DateFormatter
import app.dates.DateFormatterFactory
import app.display.DisplayUtils
import app.events.UiEventResult
import app.format.formatDateTime
import app.geo.BoundingBoxUtils
import app.state.UiState
import app.navigation.FragmentUtils
import app.utils.TextsBuilder
import app.utils.observeValue
import app.viewmodel.ConditionViewModel
import app.viewmodel.EditViewModel
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.alpeadriatrail.R
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.sdk.utils.parcelable.ooi.CategoryWrapper
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.skyline.R as SkylineR
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Edit/create a condition
 */
class EditConditionFragment : BaseEditFragment<Condition, Condition.Builder>(),
        CategoryPickerFragment.CategoryPickerListener,
        DatePickerFragment.DatePickerListener,
        GeometryPickerFragment.GeometryPickerListener,
        BaseFragment.CloseRequestListener {

    /**
     * Assigned in onCreateView; each field's watcher writes its text back into the builder, and
     * onDataChanged writes the builder's texts back into it.
     */
    private var conditionText: EditText? = null
    private var riskDescription: EditText? = null
    private var weatherDescription: EditText? = null
    private var dayOfInspectionButton: SelectionButton? = null
    private var activityButton: SelectionButton? = null
    private var typeButton: SelectionButton? = null
    private var typeHelpText: TextView? = null
    /**
     * Parent OOI loaded in onDetailedOoiLoaded; its id is handed to the geometry picker so the map
     * can show the parent alongside the new point.
     */
    private var detailedOoi: OoiDetailed? = null
    /**
     * Assigned in onCreate, so onDataChanged and onDateSelected must not run before it.
     */
    private lateinit var dateFormatter: DateFormatter
    /**
     * Cleared just before the geometry picker is opened automatically, so later onDataChanged
     * calls do not open it again; onRequestClose sets it back to true when the picker closes
     * without a point.
     */
    private var forwardToGeometryPicker: Boolean = true
    /**
     * Cleared before the automatic category picker opens and reset in onRequestClose together with
     * the geometry flag.
     */
    private var forwardToCategoryPicker: Boolean = true
    // when set, back navigation closes the module instead of reopening the pickers
    private var shouldCloseFragment: Boolean = false

    override fun layoutResId(): Int = R.layout.layout_edit_condition

    /**
     * Scoped to this fragment; onDataChanged and onRequestClose cast the result back to
     * ConditionViewModel to reach the activity and type trees and clearState.
     */
    override fun createViewModel(): EditViewModel<Condition, Condition.Builder> {
        return ViewModelProvider(this).get(ConditionViewModel::class.java)
    }

    override fun deleteAlertTextResId(): Int = NavigationR.string.alert_delete_condition_text

    override fun discardAlertTextResId(): Int = NavigationR.string.alert_discard_condition

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The defaults (true, true, false) apply on first creation; a restored state keeps whether
        // the pickers were already forwarded to.
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker") ?: true
        forwardToCategoryPicker = savedInstanceState?.getBoolean("forward_to_category_picker") ?: true
        shouldCloseFragment = savedInstanceState?.getBoolean("should_close_fragment") ?: false

        // One formatter converts both ways: it parses stored inspection dates for display and
        // turns picked milliseconds into date strings.
        dateFormatter = DateFormatterFactory.create(requireContext()).dateFormatter()
    }

    @Nullable
    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, @Nullable container: ViewGroup?, @Nullable savedInstanceState: Bundle?): View? {
        // The base class inflates the layout; if it returns null, no views are bound and null is
        // returned.
        val rootView = super.onCreateView(inflater, container, savedInstanceState) ?: return null

        val bind = ViewBinder(rootView)
        // A close icon replaces the default navigation icon on the base toolbar.
        toolbar()?.navigationIcon = AppCompatResources
                .getDrawable(requireContext(), R.drawable.ic_close_material_24dp)

        // Hide image upload
        imageUploadView()?.visibility = View.GONE

        conditionText = bind.findView<EditText?>(R.id.edit_text_condition_text)
        // The condition text is written into both longText and teaserText, so the teaser always
        // mirrors the long text; toBuilder starts from the current texts so the risk and weather
        // descriptions are kept.
        addTextWatcher(conditionText, object : EditTextWatcher() {
            override fun onEditableChanged(editable: Editable) {
                viewModel().update { currentData ->
                    texts(TextsBuilder.toBuilder(currentData.texts).longText(editable.toString()).build())
                            .teaserText(editable.toString())
                }
            }
        })

        riskDescription = bind.findView<EditText?>(R.id.edit_text_condition_risk_description)
        // Updates only riskDescription, keeping the other text fields from the current texts.
        addTextWatcher(riskDescription, object : EditTextWatcher() {
            override fun onEditableChanged(editable: Editable) {
                viewModel().update { currentData ->
                    texts(TextsBuilder.toBuilder(currentData.texts).riskDescription(editable.toString()).build()) }
            }
        })

        weatherDescription = bind.findView<EditText?>(R.id.edit_text_condition_weather_description)
        // Updates only weatherDescription, keeping the other text fields from the current texts.
        addTextWatcher(weatherDescription, object : EditTextWatcher() {
            override fun onEditableChanged(editable: Editable) {
                viewModel().update { currentData ->
                    texts(TextsBuilder.toBuilder(currentData.texts).weatherDescription(editable.toString()).build()) }
            }
        })

        // The sub text of this button shows the formatted inspection date, set in onDataChanged.
        dayOfInspectionButton = bind.findView<SelectionButton?>(R.id.btn_day_of_inspection)?.apply {
            setOnClickListener { onDayOfInspectionClicked() }
        }

        activityButton = bind.findView<SelectionButton?>(R.id.button_condition_activity)?.apply {
            setOnClickListener { onActivityClicked() }
        }

        // Not given a click listener here; the listener is added only when the dms flag below is
        // on.
        typeButton = bind.findView(R.id.button_condition_type)
        typeHelpText = bind.findView(R.id.condition_type_help_text)

        // With the dms flag off, the type button and help text keep their layout visibility and
        // have no click listener.
        val dmsEnabled = resources.getBoolean(NavigationR.bool.dms__enabled)
        if (dmsEnabled) {
            typeHelpText?.visibility = View.VISIBLE
            typeButton?.visibility = View.VISIBLE

            typeButton?.setOnClickListener { onTypeClicked() }
        }

        (arguments?.getParcelable<Parcelable>("category") as? CategoryWrapper)
                ?.value()
                ?.also { category ->
                    viewModel().update {
                        // A category passed through createFragment is applied to the builder right
                        // away, so onDataChanged sees it and the category picker check can fail
                        // from the first update.
                        this.category(category)
                    }
                }

        return bind.root()
    }

    /**
     * These flags are read back in onCreate under the same keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)
        outState.putBoolean("forward_to_category_picker", forwardToCategoryPicker)
        outState.putBoolean("should_close_fragment", shouldCloseFragment)
        super.onSaveInstanceState(outState)
    }

    /**
     * Rebinds every field from the current data, then decides at most one navigation step per
     * call. Because pickers are opened from here, each step first clears its flag or checks the
     * back stack, so repeated data updates do not stack pickers.
     */
    @SuppressLint("SetTextI18n")
    override fun onDataChanged(data: Condition?) {
        // Update input fields with variable data
        data?.also { condition ->
            val parentOoiId = arguments?.getString("parentIds")
            // The category is read from editData rather than from data, but both describe the same
            // condition being edited.
            val categoryId = viewModel().editData().value?.category?.id
            // True only for a new report (not editing, no parent) whose category has id "8502" and
            // an empty title, before the picker was forwarded to and with the dms flag on; for
            // example, editing an existing condition always gives false.
            val isCategoryEmpty = categoryId == "8502" &&
                    (viewModel().editData().value?.category?.title.isNullOrEmpty()) &&
                    !viewModel().isEditing() &&
                    forwardToCategoryPicker &&
                    parentOoiId == null &&
                    resources.getBoolean(NavigationR.bool.dms__enabled)
            // A new report without a point that has not yet been sent to the geometry picker.
            val isGeometryEmpty = condition.point == null && !viewModel().isEditing() && forwardToGeometryPicker

            TextBinder.bindText(conditionText, condition.texts?.getLong())
            TextBinder.bindText(riskDescription, condition.texts?.riskDescription)
            TextBinder.bindText(weatherDescription, condition.texts?.weatherDescription)
            condition.dayOfInspection.let { date ->
                if (date != null) {
                    // The stored date string is parsed with the fragment's formatter and shown as
                    // a numeric date including the year.
                    dayOfInspectionButton?.setSubText(
                            dateFormatter.parse(date).formatDateTime(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE))
                } else {
                    dayOfInspectionButton?.setSubText(null)
                }
            }

            // If the cast fails, the activity and type lookups below are skipped, but their null
            // branches do not run either, so the sub texts keep their old values.
            val conditionViewModel = viewModel() as? ConditionViewModel

            // The activity title and icon come from the loaded activity tree, looked up by id;
            // with no activity id the sub text is cleared.
            condition.activity?.id?.also { activityId ->
                conditionViewModel?.activityTree()
                        ?.also { activityData ->
                            activityData.observeValue { activityTree ->
                                updateActivityButton(activityId, activityTree)
                            }
                        }
            } ?: run {
                activityButton?.setSubText(null)
            }

            // Same pattern for the condition type, looked up in the condition type tree.
            condition.category?.id?.also { conditionTypeId ->
                conditionViewModel?.conditionTypeTree()
                        ?.also { typeData ->
                            typeData.observeValue { typeTree ->
                                updateTypeButton(conditionTypeId, typeTree)
                            }
                        }
            } ?: run {
                typeButton?.setSubText(null)
            }

            // The category icon is loaded at 24 dp square and tinted with the parsed icon color
            // when ready; with no icon id nothing is loaded and the old icon stays.
            val icon = condition.category?.icon
            val iconColor = ColorUtils.parseColor(icon?.color)
            val iconSize = DisplayUtils.dpToPx(requireContext(), 24f)

            icon?.id?.also { imageId ->
                OAGlide
                    .with(this@EditConditionFragment)
                    .load(OAImage.builder(imageId).build())
                    .into(object : SimpleTarget<Drawable>(iconSize, iconSize) {
                        override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
                            typeButton?.setIcon(drawable, iconColor)
                        }
                    })
            }

            // A parent id takes priority over both picker checks. Observers are removed before
            // observing so repeated data changes leave one observer, and geometry handling moves
            // to onDetailedOoiLoaded.
            if (parentOoiId != null) {
                conditionViewModel?.parentOoi(parentOoiId)
                        ?.also { it.removeObservers(lifecycleOwner()) }
                        ?.observe(lifecycleOwner(), Observer { ooiDetailed ->
                            onDetailedOoiLoaded(condition, isGeometryEmpty, ooiDetailed)
                        })
            } else if (isCategoryEmpty && !hasBackStackEntry("category_picker_backstack_tag")) {
                // No category and no title, open category picker
                forwardToCategoryPicker = false
                // No navigate-up, no auto close on single selection and no preselection, so the
                // user must pick explicitly from an empty selection.
                openCategoryPicker(false, false, false)
            } else if (isGeometryEmpty && !hasBackStackEntry("geometry_picker_backstack_tag")) {
                // No point, open geometry picker
                forwardToGeometryPicker = false
                // Opened only once per forward, because the flag is cleared first.
                openGeometryPicker()
            } else if (hasBackStackEntry("geometry_picker_backstack_tag")) {
                // While a geometry picker is on the child back stack, the sheet, app bar and
                // bottom buttons are kept hidden so the map stays full screen, for example after
                // recreation.
                contentView()?.visibility = View.GONE
                view?.setBackgroundColor(requireContext().getColor(SkylineR.color.transparent))
                view?.findViewById<AppBarLayout>(R.id.app_bar)?.visibility = View.GONE
                view?.findViewById<ViewGroup>(R.id.button_layout_bottom)?.visibility = View.GONE
            } else if (!isCategoryEmpty && hasBackStackEntry("category_picker_backstack_tag")) {
                // Category and title are set, back to map view
                closeChildFragments()
            }
        }
    }

    /** A report is saved only with its point: without one the map picker opens instead. */
    override fun onSaveRequested() {
        // When the geometry picker is already stacked, a save without a point does nothing.
        if (viewModel().editData().value?.point != null) super.onSaveRequested()
        else if (!hasBackStackEntry("geometry_picker_backstack_tag")) openGeometryPicker()
    }

    /**
     * Does nothing without edit data. Otherwise it requests a single point with no routing, seeded
     * with the current point, the parent id and the category.
     */
    override fun openGeometryPicker() {
        // Navigate to the geometry picker view
        val condition = viewModel().editData().value ?: return
        val geometryPickerFragment = GeometryPickerFragment.newPicker(
                GeometryPickerFragment.GeometryType.POINT,
                condition.point,
                detailedOoi?.id,
                allowMultiple = false,
                allowRouting = false,
                category = condition.category
        )

        // Hide sheet and header to open map to full screen
        contentView()?.visibility = View.GONE
        view?.setBackgroundColor(requireContext().getColor(SkylineR.color.transparent))
        view?.findViewById<AppBarLayout>(R.id.app_bar)?.visibility = View.INVISIBLE
        view?.findViewById<ViewGroup>(R.id.button_layout_bottom)?.visibility = View.GONE

        // Show the geometry picker in the sub module container
        if (FragmentUtils.canCommit(this)) {
            // The tag and the back stack name are the same string that hasBackStackEntry and
            // applyUiState look up.
            childFragmentManager.beginTransaction().replace(
                    R.id.fragment_container_sub_module,
                    geometryPickerFragment,
                    "geometry_picker_backstack_tag"
            ).addToBackStack("geometry_picker_backstack_tag").commit()
        }
    }

    override fun applyUiState(uiState: UiState): UiEventResult? {
        // Let an open geometry picker handle the state first
        val geometryPicker = childFragmentManager
                .findFragmentByTag("geometry_picker_backstack_tag") as? GeometryPickerFragment
        // The picker's result is used whenever it is non-null; a null result falls through to the
        // base handling.
        return geometryPicker?.applyUiState(uiState) ?: super.applyUiState(uiState)
    }

    override fun onRequestClose(fragment: BaseFragment) {
        // Leaves the edit screen when a picker closes without required data. This happens for an
        // untitled "8502" category with no point, for a parent-linked report with no point, or for
        // a parent-less report with no point when the dms flag is off.
        if ((((fragment is CategoryPickerFragment && viewModel().editData().value?.category?.id == "8502") &&
                viewModel().editData().value?.category?.title.isNullOrEmpty()) &&
                viewModel().editData().value?.point == null) ||
                (fragment is GeometryPickerFragment &&
                        arguments?.getString("parentIds") != null &&
                        viewModel().editData().value?.point == null) ||
                (fragment is GeometryPickerFragment &&
                        arguments?.getString("parentIds") == null &&
                        viewModel().editData().value?.point == null &&
                        !resources.getBoolean(NavigationR.bool.dms__enabled))) {
            // Picker closed without the required data, navigate back to last edit view
            if (parentFragmentManager.backStackEntryCount == 1 &&
                    parentFragmentManager.getBackStackEntryAt(0).name == EditConditionFragment::class.java.name) {
                // When this fragment is the only parent back stack entry, the whole module is
                // closed.
                navigator().close()
            } else {
                // Otherwise the newest EditConditionFragment entry is found from the top down, and
                // the stack is popped to the entry just below it. For example, with entries [List,
                // EditConditionFragment], i is 1 and the pop goes to List; at index 0 nothing is
                // popped.
                for (i in parentFragmentManager.backStackEntryCount - 1 downTo 0) {
                    if (parentFragmentManager.getBackStackEntryAt(i).name == EditConditionFragment::class.java.name) {
                        if (i > 0) {
                            val previousIndex = i - 1
                            val previousName = parentFragmentManager.getBackStackEntryAt(previousIndex).name
                            navigator().popBackStackTo(previousName)
                        }
                        break
                    }
                }
            }
        } else if (fragment is CategoryPickerFragment &&
                viewModel().editData().value?.category?.id != "8502" &&
                !viewModel().editData().value?.category?.title.isNullOrEmpty()) {
            // A real category was chosen, so the pickers are closed and the sheet is shown.
            closeChildFragments()
        } else if (fragment is GeometryPickerFragment &&
                viewModel().editData().value?.point == null &&
                viewModel().editState().value != EditViewModel.EditState.EDIT_GEOMETRY) {
            // Reset flags to reopen the pickers
            forwardToGeometryPicker = true
            forwardToCategoryPicker = true
            val conditionViewModel = viewModel() as? ConditionViewModel
            conditionViewModel?.clearState()
            viewModel().resetData()
        } else if (fragment is GeometryPickerFragment && viewModel().editData().value?.point != null) {
            // A point exists, so the sheet is restored and geometry editing ends.
            closeChildFragments()
            viewModel().finishGeometryEditing()
        } else if (fragment is GeometryPickerFragment &&
                viewModel().editState().value == EditViewModel.EditState.EDIT_GEOMETRY) {
            viewModel().finishGeometryEditing()
        }
        // The base handling runs after every branch.
        super.onRequestClose(fragment)
    }

    override fun onViewReady() {
        super.onViewReady()
        // Views are refreshed once the base class reports the view ready.
        updateViews()
    }

    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson?) {
        // A null result during geometry editing clears the point only for parent-linked reports;
        // others keep their point. Any other result stores geoJson's point, which is null when
        // geoJson is null.
        if (geoJson == null && viewModel().editState().value == EditViewModel.EditState.EDIT_GEOMETRY) {
            if (arguments?.getString("parentIds") != null) {
                // Picking was cancelled, clear the point
                viewModel().update {
                    point(null)
                }
            }
        } else {
            viewModel().update {
                point(geoJson?.point)
            }
        }
    }

    override fun onDateSelected(fragment: DatePickerFragment, newDate: Long) {
        viewModel().update {
            // The picked milliseconds are stored as a date string through the same formatter used
            // for display.
            dayOfInspection(dateFormatter.fromMillis(newDate).toDateString())
        }
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Both the activity picker and the type picker report here. Only a single selection is
        // applied: a CONDITION-type tree becomes the category, and any other tree becomes the
        // activity.
        if (selectedCategories.size == 1) {
            viewModel().update {
                if (selectedCategories[0].ooiType == OoiType.CONDITION) {
                    category(selectedCategories[0])
                } else {
                    activity(selectedCategories[0])
                }
            }
        }
    }

    override fun onSaved() {
        // Set before the base call so that any navigateUp it triggers leaves instead of reopening
        // the pickers.
        shouldCloseFragment = true
        super.onSaved()
    }

    override fun onDeleted() {
        shouldCloseFragment = true
        super.onDeleted()
    }

    override fun navigateUp() {
        // With data and no close request, going up reopens the pickers instead of leaving. The
        // category picker is opened only when no category argument was given, and the geometry
        // picker is then stacked on top of it.
        if (viewModel().editData().value != null && !shouldCloseFragment) {
            if ((arguments?.getParcelable<Parcelable>("category") as? CategoryWrapper)?.value() == null) {
                // No category passed in, open picker
                openCategoryPicker(shouldNavigateUp = false, preselectItems = false)
            }
            openGeometryPicker()
        } else {
            super.navigateUp()
        }
    }

    override fun onBackPressed(): Boolean {
        // With more than one child entry, or while editing geometry, the base class handles back.
        if (childFragmentManager.backStackEntryCount > 1 ||
            (viewModel().editState().value == EditViewModel.EditState.EDIT_GEOMETRY)) {
            return super.onBackPressed()
        } else {
            if (childFragmentManager.backStackEntryCount == 1) {
                // With exactly one child entry, back marks the fragment for closing so navigateUp
                // leaves; with none, navigateUp may reopen the pickers.
                shouldCloseFragment = true
            }
            navigateUp()
            return true
        }
    }

    private fun onDayOfInspectionClicked() {
        // The initial date is now, and the selectable range runs from 365 days ago to now.
        showDialog(
                DatePickerFragment.newInstance(
                        System.currentTimeMillis(),
                        System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365),
                        System.currentTimeMillis()
                ),
                DatePickerFragment::class.java.name
        )
    }

    private fun onActivityClicked() {
        // The current activity id, if any, is preselected; an empty set means nothing is checked.
        val checkedCategoryIds = HashSet<String>()
        viewModel().editData().value?.apply {
            activity?.id?.also { activityId ->
                checkedCategoryIds.add(activityId)
            }
        }

        // Uses the tour tree with single selection and auto close. It opens through openFragment
        // rather than the child container, so it is not tracked by the child back stack tags.
        val categoryPicker = CategoryPickerFragment.builder()
                .categoryTree(CategoryLoader.TreeType.TOUR_TREE, true, false)
                .title(resources.getString(NavigationR.string.selectActivity))
                .selectedIds(checkedCategoryIds)
                .singleSelection(true, true)
                .build()

        openFragment(categoryPicker)
    }

    private fun onTypeClicked() {
        // Opened from the type button, this picker navigates up on close and closes itself on a
        // single selection.
        openCategoryPicker(shouldNavigateUp = true, autoCloseOnSingleSelect = true)
    }

    private fun openCategoryPicker(
            shouldNavigateUp: Boolean = false,
            autoCloseOnSingleSelect: Boolean = true,
            preselectItems: Boolean = true
    ) {
        // Builds a single-selection picker over the condition tree with icons.
        val builder = CategoryPickerFragment
                .builder()
                .categoryTree(CategoryLoader.TreeType.CONDITION_TREE, true, false)
                .title(resources.getString(NavigationR.string.choose_category))
                .showIcons(true)
                .singleSelection(true, autoCloseOnSingleSelect)
                .navigateUpOnClose(shouldNavigateUp)

        // When preselecting, the current category id is marked.
        if (preselectItems) {
            viewModel().editData().value?.category?.also { category ->
                builder.selectedIds(CollectionUtils.wrapInSet(category.id))
            }
        }

        // Replaces whatever is in the sub-module container and adds an entry under the category
        // tag.
        childFragmentManager.beginTransaction().replace(
                R.id.fragment_container_sub_module,
                builder.build(),
                "category_picker_backstack_tag"
        ).addToBackStack("category_picker_backstack_tag").commit()
    }

    private fun closeChildFragments() {
        // The work is deferred until the fragment is at least resumed, so the back stack is not
        // touched in a stopped state.
        lifecycleScope.launch {
            // Touch the back stack only once the fragment is resumed
            lifecycle.withStateAtLeast(Lifecycle.State.RESUMED) {
                // With more than one entry, the stack is popped down to the first entry and that
                // entry is kept; the next pop then removes it. For example, [category, geometry]
                // becomes [category] and then empty.
                if (childFragmentManager.backStackEntryCount > 1) {
                    val firstEntryName = childFragmentManager.getBackStackEntryAt(0).name
                    childFragmentManager.popBackStack(firstEntryName, 0)
                }
                childFragmentManager.popBackStack()
                // The white background, sheet, app bar and bottom buttons come back after the
                // pickers are popped.
                view?.setBackgroundColor(requireContext().getColor(NavigationR.color.oa_white))
                contentView()?.visibility = View.VISIBLE
                view?.findViewById<AppBarLayout>(R.id.app_bar)?.visibility = View.VISIBLE
                view?.findViewById<ViewGroup>(R.id.button_layout_bottom)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Checks every child back stack entry by name and returns false when the stack is empty.
     */
    private fun hasBackStackEntry(backStackName: String): Boolean {
        val backstackCount = childFragmentManager.backStackEntryCount
        if (backstackCount > 0) {
            for(entryIndex in 0 until backstackCount) {
                val backstackEntryName = childFragmentManager.getBackStackEntryAt(entryIndex).name
                if(backstackEntryName == backStackName) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Stores the parent first, so a later openGeometryPicker passes its id. With a null parent
     * nothing else happens.
     */
    private fun onDetailedOoiLoaded(condition: Condition, isGeometryEmpty: Boolean, ooiDetailed: OoiDetailed?) {
        detailedOoi = ooiDetailed

        ooiDetailed?.also { detailed ->
            mapFragment()?.whenMapReady { mapController ->
                mapController.applyMapState(
                        mapController
                                .currentMapState()
                                .withOoi(
                                        detailed))
                // Zooms to the condition's own bounds, or to the parent's bounds if the condition
                // has none, at zoom 13.0.
                val bbox = BoundingBoxUtils.of(condition)
                        ?: BoundingBoxUtils.of(detailed)

                bbox?.also {
                    mapController.zoomToBoundingBox(it, false, 13.0)
                }

                if (isGeometryEmpty) {
                    // For a new report without a point, the default map is also zoomed, and the
                    // geometry picker is opened once with the loading state cleared.
                    withDefaultMap { defaultMap ->
                        bbox?.also { defaultMap.zoomToBoundingBox(it, false, 13.0) }
                        forwardToGeometryPicker = false
                        setLoadingState(LoadingStateView.State.IDLE)

                        openGeometryPicker()
                    }
                }
            }
        }
    }

    private fun updateTypeButton(conditionTypeId: String, typeTree: CategoryTree?) {
        // The sub text is cleared when the id is not found in the tree or the tree is null.
        val category = typeTree?.findCategory(conditionTypeId)
        typeButton?.setSubText(category?.title)
    }

    private fun updateActivityButton(activityId: String, activityTree: CategoryTree?) {
        // The title and icon are taken from the activity found in the tree; when it is missing,
        // the sub text is cleared and no icon is loaded.
        val activity = activityTree?.findCategory(activityId)
        activityButton?.setSubText(activity?.title)

        val icon = activity?.icon
        val iconColor = ColorUtils.parseColor(icon?.color)
        val iconSize = DisplayUtils.dpToPx(requireContext(), 24f)

        icon?.id?.also { imageId ->
            OAGlide
                    .with(this@EditConditionFragment)
                    .load(OAImage.builder(imageId).build())
                    .into(object : SimpleTarget<Drawable>(iconSize, iconSize) {
                        override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
                            activityButton?.setIcon(drawable, iconColor)
                        }
                    })
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(@Nullable ooiId: String?, @Nullable parentId: String?): EditConditionFragment {
            // Creates the fragment without a preset category.
            return createFragment(ooiId, parentId)
        }

        @JvmStatic
        fun createFragment(@Nullable ooiId: String? = null,
                           @Nullable parentId: String? = null,
                           @Nullable category: Category? = null): EditConditionFragment {

            // Editing an existing condition and creating one under a parent cannot be combined;
            // passing both ids throws.
            if (ooiId != null && parentId != null) {
                throw IllegalArgumentException("ooiId and parentId are exclusive")
            }

            val editFragment = EditConditionFragment()
            if (ooiId != null) {
                editFragment.arguments = Bundle().apply {
                    putInt("module_title_id", NavigationR.string.condition)
                    putString("ooi_id", ooiId)
                }
            }
            // The parent id is stored twice: once at the top level, which this fragment reads, and
            // once inside initial_args.
            if (parentId != null) {
                editFragment.arguments = Bundle().apply {
                    putInt("module_title_id", NavigationR.string.new_condition)
                    putString("parentIds", parentId)
                    putBundle("initial_args", Bundle().apply {
                        putString("parentIds", parentId)
                    })
                }
            }
            // The category is added to any existing arguments and overrides the title with
            // new_condition. For example, a category alone gives a bundle holding only the title
            // and the category; no arguments at all leaves arguments null.
            if (category != null) {
                val arguments = editFragment.arguments ?: Bundle()
                arguments.putInt("module_title_id", NavigationR.string.new_condition)
                arguments.putParcelable("category", CategoryWrapper(category))
                editFragment.arguments = arguments
            }

            return editFragment
        }

    }

}
