/*
 * Drives the edit form for a facility by binding the location label, category, details, signpost,
 * touristic way, responsible person and document controls to an EditViewModel. Each user change is
 * written through editViewModel().update with the matching builder setter. Pickers and sub-forms
 * open as child or navigation fragments and report back through the listener interfaces this class
 * implements. onChildFragmentClosed then decides whether to open the next picker, leave the editor
 * or apply a pending point. onDataLoaded refreshes the views from each loaded Facility and may
 * forward once to the category or point picker, using flags kept across instance state; save and
 * delete mark the editor stopped so that closing leaves instead of reopening pickers.
 */
package app.ui

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import app.binding.ViewBinder
import app.categorypicker.CategoryPickerFragment
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.alpeadriatrail.R
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import dialogs.PdfDialogFragment
import app.display.DisplayUtils
import editing.DocumentsFragment
import editing.FacilityDetailsFragment
import editing.SignpostFragment
import editing.TextType
import app.picker.TouristicWayPickerFragment
import app.common.ColorUtils
import helpers.EditTextWatcher
import app.common.TextBinder
import kotlinx.coroutines.launch
import livedata.CategoryTreeRepository
import livedata.RepositoryLiveData
import persons.PersonPickerFragment
import app.navigation.FragmentUtils
import util.LiveDataExtensions
import app.utils.TextsBuilder
import app.viewmodel.CurrentUserStore
import viewmodels.EditFacilityViewModel
import app.viewmodel.EditViewModel

class EditFacilityFragment : EditModuleFragment<Facility, Facility.Builder>(),
    GeometryPickerFragment.GeometryPickerListener,
    CategoryPickerFragment.CategoryPickerListener,
    FacilityDetailsFragment.Listener,
    SignpostFragment.Listener,
    PersonPickerFragment.Listener,
    DocumentsFragment.Listener,
    TouristicWayPickerFragment.SelectionListener,
    BaseFragment.ChildFragmentListener {

    /**
     * View references are set in onCreateView and read later by onDataLoaded and IconTarget; they
     * stay null until the view exists.
     */
    private var locationNumberEdit: EditText? = null
    private var locationLabelEdit: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var signpostButton: SelectionButton? = null
    private var responsiblesButton: SelectionButton? = null
    /**
     * Either found again by the tag "edit_documents_fragment" or created in onCreateView;
     * onDataLoaded pushes the facility's documents into it.
     */
    private var documentsFragment: DocumentsFragment? = null

    /**
     * Set when the geometry picker reports a null geometry. Cleared by onChildFragmentClosed,
     * which either applies or drops the pending point.
     */
    private var pointPending: Boolean = false
    /**
     * Set by onSaveRequested and onDeleteRequested so that onCloseRequested calls the base close
     * instead of reopening the pickers; it is not saved in instance state.
     */
    private var stopped: Boolean = false
    /**
     * Cleared once onDataLoaded forwards to the point picker, so later data updates do not reopen
     * it. It is re-armed in onDataLoaded when no forward fires and the point is still null, and it
     * is saved and restored with instance state.
     */
    private var forwardToGeometryPicker: Boolean = true
    /**
     * Cleared once onDataLoaded opens the category picker. onChildFragmentClosed also reads it,
     * together with forwardToGeometryPicker, to decide whether to apply a pending point.
     */
    private var forwardToCategoryPicker: Boolean = true

    // programmatic ui
    // -----------------------------------------------------------------------------------------------------------------

    override fun getLayoutResId(): Int = R.layout.layout_edit_facility

    /**
     * Builds the form on top of the base layout and returns null when the base class gives no
     * view. The views must be bound here before onDataLoaded or IconTarget can write to them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = super.onCreateView(inflater, container, savedInstanceState)
            ?: return null
        val v = ViewBinder(view)

        findToolbar()?.setNavigationIcon(
            AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.ic_close_material_24dp
            )
        )

        // The base footer is hidden; save, delete and close are reached through the toolbar, whose
        // navigation icon is replaced by a close icon above.
        findFooterView()?.visibility = View.GONE

        // initialize ui elements
        locationNumberEdit = v.findEditText(R.id.edit_text_facility_location_number)
        locationLabelEdit = v.findEditText(R.id.edit_text_facility_location_label)

        // The single LengthFilter array is shared by both fields and caps input at 200 characters,
        // matching the counterMaxLength of 200 set on their layouts below; changing one limit
        // without the other makes the counter disagree with what can be typed.
        val maximumTextLength = InputFilter.LengthFilter(200)
        val filters = arrayOf<InputFilter>(maximumTextLength)
        locationNumberEdit?.filters = filters
        locationLabelEdit?.filters = filters

        val locationLabelLayout = v.findView(R.id.edit_text_facility_location_label) as FloatingLabelLayout
        locationLabelLayout.isCounterEnabled = true
        locationLabelLayout.counterMaxLength = 200

        val locationNumberLayout =
            v.findView(R.id.edit_text_facility_location_number) as FloatingLabelLayout
        locationNumberLayout.isCounterEnabled = true
        locationNumberLayout.counterMaxLength = 200

        // deactivate location number
        locationNumberLayout.alpha = 0.5f
        // The number field only displays the value that onDataLoaded sets through TextBinder; no
        // watcher is attached to it, so nothing typed there reaches the view model.
        locationNumberLayout.isEnabled = false

        // Every edit of the label goes straight into the view model as locationLabel.
        addTextWatcher(locationLabelEdit, object : EditTextWatcher {
            override fun onTextEdited(editable: Editable) {
                editViewModel().update {
                    locationLabel(editable.toString())
                }
            }
        })

        categoryButton = v.findView(R.id.button_facility_category) as SelectionButton?
        categoryButton?.setOnClickListener {
            // Opens the picker with navigate-up, auto close on a single pick and the current
            // category preselected.
            openCategoryPicker(true, true, true)
        }

        (v.findView(R.id.button_facility_details) as SelectionButton?)?.also { button ->
            button.setEmptyHint(
                arrayOf(
                    getString(NavigationR.string.description),
                    getString(NavigationR.string.activities)
                ).joinToString()
            )
            button.setOnClickListener {
                // The details, signpost and touristic way buttons do nothing until the view model
                // holds a facility, and each sub-form is given that facility as it stands at the
                // moment of the click.
                val facility = editViewModel().data().value ?: return@setOnClickListener
                val fragment = FacilityDetailsFragment.newInstance(facility)
                showSubModule(fragment)
            }
        }

        signpostButton = v.findView(R.id.button_facility_signpost) as SelectionButton?
        signpostButton?.setOnClickListener {
            val facility = editViewModel().data().value ?: return@setOnClickListener
            val fragment = SignpostFragment.newInstance(facility)
            showSubModule(fragment)
        }

        (v.findView(R.id.button_facility_touristic_ways) as SelectionButton?)?.also { button ->
            button.setEmptyHint(getString(NavigationR.string.touristicWays))
            button.setOnClickListener {
                val facility = editViewModel().data().value ?: return@setOnClickListener
                // Shown in the form's sub module container, so that the picker reports to this editor.
                val picker: Fragment = TouristicWayPickerFragment.newBuilder().setTitle(getString(NavigationR.string.touristicWays))
                    .setPreselectedItems(facility.touristicWays.orEmpty().mapNotNull { it.id }).build()
                // Preselection comes from the ids of the facility's current touristic ways,
                // skipping any without an id; the answer arrives in onTouristicWaysSelected.
                showSubModule(picker)
            }
        }

        responsiblesButton = v.findView(R.id.btn_responsibles) as SelectionButton?
        responsiblesButton?.setStartImage(R.drawable.ic_user_24dp)
        responsiblesButton?.setOnClickListener {
            // The click is ignored when FragmentUtils.isSafe rejects this fragment. The keyboard
            // is hidden before the picker covers the form.
            if (!FragmentUtils.isSafe(this)) return@setOnClickListener
            hideKeyboard()

            // Several persons may be chosen but not none. The preselected id set is null when no
            // facility is loaded yet.
            val responsiblesPicker = PersonPickerFragment.builder()
                .title(getString(NavigationR.string.assigned_persons))
                .allowMultiple(true)
                .allowEmpty(false)
                .preselectedIds(
                    editViewModel().data().value?.responsiblePersons?.mapNotNull {
                        it.id
                    }?.toSet()
                )
                .build()

            // Unlike the other pickers, this one is placed directly into the sub module container
            // and added to the child back stack, so Back closes it; the result comes through
            // onResponsiblePersonsSelected.
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container_sub_module,
                    responsiblesPicker
                )
                .addToBackStack(null)
                .commit()
        }

        // Looking the fragment up by tag first reuses the instance that the child fragment manager
        // restores after recreation, so a new one is added only when none exists and the layout
        // has its container.
        documentsFragment = childFragmentManager.findFragmentByTag("edit_documents_fragment") as? DocumentsFragment

        if (FragmentUtils.isSafe(this)) {
            if (documentsFragment == null &&
                v.findView<View>(R.id.edit_documents_fragment_container) != null
            ) {
                // newInstance may return null; in that case nothing is added and documentsFragment
                // stays null, so onDataLoaded skips the documents.
                DocumentsFragment.newInstance(getString(NavigationR.string.document))?.also {
                    documentsFragment = it
                    childFragmentManager.beginTransaction()
                        .replace(
                            R.id.edit_documents_fragment_container,
                            it,
                            "edit_documents_fragment"
                        )
                        .commit()
                }
            }
        }

        // A category passed in the arguments by createWithCategory is written into the view model
        // each time the view is created.
        val category: Category? =
            BundleUtils.getCategory(arguments, "category")
        category?.also { selected ->
            editViewModel().update {
                this.category(selected)
            }
        }

        return v.root()
    }

    override fun onChildFragmentClosed(fragment: BaseFragment) {
        // The pickers are chained when a child fragment closes:
        // 1) use CategoryPicker to pick a new category
        // 2) when the category picker closes, launch the point picker
        //
        // When the point picker closes though (or is canceled), the user
        // may have a point defined already. This is why we need to check
        // if the user has already (re-)set the point value.
        // 3) use GeometryPicker (point) to pick the facility location

        if (fragment is CategoryPickerFragment &&
            editViewModel().data().value?.point == null
        ) {
            // return to the back stack entry below this fragment
            for (index in parentFragmentManager.backStackEntryCount - 1 downTo 0) {
                // The scan runs from the top entry down. The first entry named after this class
                // that has an entry below it is the target, and popping to the entry below removes
                // this editor and everything above it. For example, with entries [A,
                // EditFacilityFragment, picker], index 1 matches and the stack pops to A. If this
                // editor is the bottom entry, nothing is popped.
                val entryName = parentFragmentManager.getBackStackEntryAt(index).name
                if (entryName == EditFacilityFragment::class.java.name && index > 0) {
                    navigation().popBackStackTo(parentFragmentManager.getBackStackEntryAt(index - 1).name)
                    break
                }
            }
        } else if (!(
                fragment is CategoryPickerFragment &&
                    editViewModel().data().value?.point != null &&
                    fragment.wasCancelled == false
                )
        ) {
            // A point picker that closed with a point set and no null geometry reported pops one
            // child entry. withResumed defers the pop until the lifecycle is RESUMED, so it does
            // not run while the fragment is stopped or after its state was saved.
            if (fragment is GeometryPickerFragment &&
                editViewModel().data().value?.point != null &&
                !pointPending
            ) {
                lifecycleScope.launch {
                    lifecycle.withResumed {
                        childFragmentManager.popBackStack()
                    }
                }
            } else if (fragment is GeometryPickerFragment &&
                editViewModel().data().value?.point != null &&
                childFragmentManager.backStackEntryCount > 0
            ) {
                // The picker reported a null geometry earlier, but the facility now has a point,
                // so the view model applies it and refreshes. The safe cast skips applyPoint for
                // other view model types, but refresh still runs.
                pointPending = false
                (editViewModel() as? EditFacilityViewModel)?.applyPoint()
                editViewModel().refresh()
            } else if (fragment is GeometryPickerFragment &&
                editViewModel().data().value?.point != null &&
                childFragmentManager.backStackEntryCount == 0
            ) {
                // With no child entries left, the pending flag is only cleared.
                pointPending = false
            } else if (pointPending &&
                forwardToCategoryPicker &&
                !forwardToGeometryPicker
            ) {
                // A pending point is applied whichever child closed, provided the category forward
                // is still armed and the geometry forward has already been used.
                pointPending = false
                (editViewModel() as? EditFacilityViewModel)?.applyPoint()
                editViewModel().refresh()
            }
        } else {
            // This branch is reached only when the category picker closed without being cancelled
            // and the facility already has a point, so the point picker follows it.
            openPointPicker()
        }

        // The base call comes after the branches, which have only launched or queued their
        // navigation.
        super.onChildFragmentClosed(fragment)
    }

    override fun onSaveRequested() {
        stopped = true
        super.onSaveRequested()
    }

    override fun onDeleteRequested() {
        stopped = true
        super.onDeleteRequested()
    }

    /**
     * A close while a request is set, data is loaded, and neither save nor delete has happened
     * reopens the category picker and then the point picker instead of leaving. data() must be a
     * RepositoryLiveData here, because the unchecked cast throws ClassCastException otherwise.
     */
    override fun onCloseRequested() {
        if ((editViewModel().data() as RepositoryLiveData<Facility>).request() != null &&
            editViewModel().data().value != null &&
            !stopped
        ) {
            openCategoryPicker(autoCloseOnSingleSelect = true, preselectItems = false)
            openPointPicker()
        } else {
            super.onCloseRequested()
        }
    }

    override fun onModuleResumed() {
        super.onModuleResumed()
        // The views are rebuilt from the current data on every module resume, after the base class
        // has done its resume work.
        updateViews()
    }

    override fun createViewModel(): EditViewModel<Facility, Facility.Builder> {
        // Obtained through ViewModelProvider(this), so the instance belongs to this fragment's
        // ViewModelStore and outlives configuration changes.
        return ViewModelProvider(this).get(EditFacilityViewModel::class.java)
    }

    // ui actions
    // -----------------------------------------------------------------------------------------------------------------

    override fun openPointPickerFromButton() {
        openPointPicker()
    }

    override fun onDocumentUriSelected(fragment: DocumentsFragment, uri: Uri) {
        // Works only with an EditFacilityViewModel. It waits for a single value from
        // CurrentUserStore, observed under the view lifecycle owner, and then loads the document
        // with that user.
        val vm = editViewModel() as? EditFacilityViewModel ?: return

        LiveDataExtensions.observeOnce(
            CurrentUserStore.of(this),
            getSafeViewLifecycleOwner()
        ) { currentUser ->
            loadUserDocument(vm, uri, currentUser)
        }
    }

    override fun onDocumentAction(
        fragment: DocumentsFragment,
        documentId: String,
        action: DocumentsFragment.Action
    ) {
        // A missing facility or an unknown document id ends the call silently. REMOVE goes through
        // the view model, and VIEW opens the PDF dialog under its tag.
        val facility = editViewModel().data().value ?: return
        val vm = editViewModel() as? EditFacilityViewModel ?: return
        val document = facility.documents?.find {
            it.id == documentId
        } ?: return

        when (action) {
            DocumentsFragment.Action.REMOVE -> vm.removeDocument(document)
            DocumentsFragment.Action.VIEW -> showDialog(PdfDialogFragment.newInstance(document), "pdf_dialog_fragment")
        }
    }

    override fun onReachabilityTypeSelected(reachabilityType: PlatformDataObject) {
        editViewModel().update {
            this.reachabilityType(reachabilityType)
        }
    }

    /**
     * Both dimensions rebuild signpostInfo from the current one, changing only the pole's length
     * or diameter. A null value is stored as 0, so clearing the field records 0 rather than
     * removing the value.
     */
    override fun onSignpostDimensionChanged(key: SignpostFragment.PoleDimension, value: Int?) {
        editViewModel().update { facility ->
            when (key) {
                SignpostFragment.PoleDimension.LENGTH -> {
                    signpostInfo(
                        TextsBuilder.newSignpostInfoBuilder(facility.signpostInfo)
                            .pole(
                                TextsBuilder.newPoleBuilder(
                                    facility.signpostInfo?.pole
                                ).length(value ?: 0).build()
                            )
                            .build()
                    )
                }
                SignpostFragment.PoleDimension.DIAMETER -> {
                    signpostInfo(
                        TextsBuilder.newSignpostInfoBuilder(facility.signpostInfo)
                            .pole(
                                TextsBuilder.newPoleBuilder(
                                    facility.signpostInfo?.pole
                                ).diameter(value ?: 0).build()
                            )
                            .build()
                    )
                }
            }
        }
    }

    /**
     * This uses the same rebuild pattern as the dimensions, setting the pole, mounting or footing
     * type; here a null selection is passed through unchanged instead of being replaced.
     */
    override fun onSignpostPartSelected(key: SignpostFragment.PoleProperty, data: PlatformDataObject?) {
        editViewModel().update { facility ->
            when (key) {
                SignpostFragment.PoleProperty.POLE ->
                    signpostInfo(
                        TextsBuilder.newSignpostInfoBuilder(facility.signpostInfo)
                            .pole(
                                TextsBuilder.newPoleBuilder(
                                    facility.signpostInfo?.pole
                                ).poleType(data).build()
                            )
                            .build()
                    )
                SignpostFragment.PoleProperty.MOUNTING ->
                    signpostInfo(
                        TextsBuilder.newSignpostInfoBuilder(facility.signpostInfo)
                            .pole(
                                TextsBuilder.newPoleBuilder(
                                    facility.signpostInfo?.pole
                                ).mountingType(data).build()
                            )
                            .build()
                    )
                SignpostFragment.PoleProperty.FOOTING ->
                    signpostInfo(
                        TextsBuilder.newSignpostInfoBuilder(facility.signpostInfo)
                            .pole(
                                TextsBuilder.newPoleBuilder(
                                    facility.signpostInfo?.pole
                                ).footingType(data).build()
                            )
                            .build()
                    )
            }
        }
    }

    /**
     * Only REACHABILITY and LONG change anything, each rebuilding texts from the facility's
     * current texts; other TextType values are ignored.
     */
    override fun onTextChanged(key: TextType, text: String) {
        when (key) {
            TextType.REACHABILITY ->
                editViewModel().update { facility ->
                    texts(
                        TextsBuilder.newTextsBuilder(facility.texts)
                            .reachabilityText(text)
                            .build()
                    )
                }
            TextType.LONG ->
                editViewModel().update { facility ->
                    texts(
                        TextsBuilder.newTextsBuilder(facility.texts)
                            .longText(text)
                            .build()
                    )
                }
            else -> Unit
        }
    }

    override fun onActivitiesSelected(activities: List<Category>) {
        editViewModel().update {
            this.activities(activities)
        }
    }

    /**
     * A category is applied only when exactly one is selected; for example, an empty list or a
     * list of two leaves the category unchanged.
     */
    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        if (selectedCategories.size != 1) {
            return
        }

        editViewModel().update {
            category(selectedCategories[0])
        }
    }

    /**
     * A null geometry does not clear the point. It only sets pointPending, which
     * onChildFragmentClosed resolves; otherwise the GeoJson's point is written.
     */
    override fun onGeometrySelected(fragment: GeometryPickerFragment, geoJson: GeoJson?) {
        if (geoJson == null) {
            pointPending = true
            return
        }

        editViewModel().update {
            point(geoJson.point)
        }
    }

    override fun onResponsiblePersonsSelected(responsibles: List<UserSnippet>) {
        editViewModel().update {
            responsiblePersons(responsibles)
        }
    }

    /**
     * Selection from the picker and a change reported through the listener both write the same
     * list.
     */
    override fun onTouristicWaysSelected(touristicWays: List<PlatformDataObject>) {
        editViewModel().update {
            this.touristicWays(touristicWays)
        }
    }

    override fun onTouristicWaysChanged(touristicWays: List<PlatformDataObject>) {
        editViewModel().update {
            this.touristicWays(touristicWays)
        }
    }

    /**
     * The picker always uses single selection on the facility category tree. When preselectItems
     * is true and the facility has a category, that category's id is preselected. It is shown
     * through showSubModule, so its close reaches onChildFragmentClosed.
     */
    private fun openCategoryPicker(
        shouldNavigateUp: Boolean = false,
        autoCloseOnSingleSelect: Boolean = true,
        preselectItems: Boolean = true
    ) {
        val picker =
            CategoryPickerFragment.builder()
                .categoryTree(CategoryTreeRepository.TreeType.FACILITY_TREE, true, false)
                .title(resources.getString(NavigationR.string.categories))
                .showIcons(true)
                .singleSelection(
                    true,
                    autoCloseOnSingleSelect,
                )
                .navigateUp(shouldNavigateUp)
                .also { b ->
                    if (preselectItems) {
                        editViewModel().data().value?.apply {
                            category?.apply {
                                b.preselect(CollectionUtils.wrapInSet(id))
                            }
                        }
                    }
                }
                .build()

        showSubModule(picker)
    }

    private fun openPointPicker() {
        // The picker needs a loaded facility and is seeded with its current point and category, in
        // non-editable single selection mode. It is registered with this fragment as target and
        // shown through navigation() rather than as a sub module.
        val item = editViewModel().data().value ?: return

        val geometryPicker = GeometryPickerFragment.newInstance(
            GeometryPickerFragment.GeometryType.POINT,
            item.point,
            editable = false,
            multiSelect = false,
            category = item.category
        )
        geometryPicker.setTargetFragment(this, 0)
        navigation().showFragment(geometryPicker, null)
    }

    /**
     * Glide target of size by size pixels; once the drawable is loaded, it is tinted with color
     * and set as the category button's start image. It holds the fragment and does nothing if the
     * button is null.
     */
    private class IconTarget(
        size: Int,
        private val fragment: EditFacilityFragment,
        private val color: Int
    ) : SimpleTarget<Drawable>(size, size) {

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            fragment.categoryButton?.setTintedStartImage(
                resource,
                color
            )
        }
    }

    // helpers
    // -----------------------------------------------------------------------------------------------------------------

    override fun getDeleteMessageResId(): Int = NavigationR.string.alert_delete_facility_text

    override fun getSuccessMessageResId(): Int = NavigationR.string.alert_facility_success_text

    /**
     * Only the two forward flags are saved, so stopped and pointPending start as false again after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(
            FORWARD_GEOMETRY_PICKER,
            forwardToGeometryPicker
        )
        outState.putBoolean(
            FORWARD_CATEGORY_PICKER,
            forwardToCategoryPicker
        )
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without saved state both flags default to true, so a fresh editor may forward to a
        // picker on its first data load.
        forwardToGeometryPicker = savedInstanceState?.getBoolean(
            FORWARD_GEOMETRY_PICKER
        ) ?: true
        forwardToCategoryPicker = savedInstanceState?.getBoolean(
            FORWARD_CATEGORY_PICKER
        ) ?: true
    }

    /**
     * Null data is ignored. Both forward decisions are computed before any flag changes, so they
     * reflect the state at the start of this load.
     */
    override fun onDataLoaded(data: Facility?) {
        data?.apply {

            // Forwarding to the point picker requires a missing point, an unfinished view model
            // and the flag still armed.
            val forwardToGeometry =
                this.point == null &&
                !editViewModel().isFinished() &&
                forwardToGeometryPicker

            // This reads the view model's current value rather than the data parameter. It is true
            // for category id "4502" with a missing or empty title while the model is unfinished
            // and the flag is armed; for example, id "4502" with title "x" gives false.
            val forwardToCategory =
                editViewModel().data()
                    .value
                    ?.category
                    ?.id == "4502" &&
                !(
                    editViewModel().data()
                        .value
                        ?.category
                        ?.title
                        ?.isNotEmpty()
                        ?: false
                    ) &&
                !editViewModel().isFinished() &&
                forwardToCategoryPicker

            if (!forwardToCategory &&
                !forwardToGeometry &&
                this.point == null
            ) {
                // When neither forward fires and the point is still null, for example because the
                // model is finished, the geometry flag is re-armed so a later load can open the
                // point picker again.
                forwardToGeometryPicker = true
            }

            TextBinder.setText(
                locationNumberEdit,
                this.locationNumber
            )
            TextBinder.setText(
                locationLabelEdit,
                this.locationLabel
            )
            categoryButton?.setSubText(this.category?.title)

            // The tint color comes from the icon's color and the size from 24dp converted to
            // pixels; an image is loaded only when the icon has an id.
            val icon = this.category?.icon
            val color = ColorUtils.parseColor(icon?.color)
            val size = DisplayUtils.dpToPx(
                requireContext(),
                24f
            )
            icon?.id?.also {
                OAGlide.with(this@EditFacilityFragment)
                    .load(
                        OAImage.builder(it).build()
                    )
                    .into(
                        IconTarget(
                            size,
                            this@EditFacilityFragment,
                            color
                        )
                    )
            }

            // The signpost button is visible only for category id "4501" and is hidden for every
            // other or missing category.
            signpostButton?.setVisibility(
                if (this.category?.id == "4501") {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            )

            // The category forward takes precedence: when both apply, only the category picker
            // opens in this pass, with no preselection and no auto close, and its flag is cleared.
            if (forwardToCategory) {
                forwardToCategoryPicker = false
                openCategoryPicker(
                    shouldNavigateUp = false,
                    autoCloseOnSingleSelect = false,
                    preselectItems = false
                )
            } else if (forwardToGeometry) {
                forwardToGeometryPicker = false
                openPointPicker()
            }

            // Show the names of the assigned persons as button sub text
            responsiblesButton?.setSubText(
                this.responsiblePersons?.joinToString {
                    // A null list of persons gives null sub text.
                    it.title
                }
            )

            // Show documents in documents fragment
            documentsFragment?.setDocuments(this.documents)
        }
    }

    companion object {

        private const val FORWARD_GEOMETRY_PICKER = "forward_to_geometry_picker"
        private const val FORWARD_CATEGORY_PICKER = "forward_to_category_picker"

        @JvmStatic
        fun newInstance(ooiId: String?): EditFacilityFragment {
            return createWithCategory(ooiId)
        }

        @JvmStatic
        fun createWithCategory(
            ooiId: String? = null,
            category: Category? = null
        ): EditFacilityFragment {

            val editFacilityFragment =
                EditFacilityFragment()

            val bundle = Bundle()
            bundle.putInt(
                "module_title_id",
                NavigationR.string.facilityLocation
            )
            ooiId?.also {
                bundle.putString(
                    "ooi_id",
                    ooiId
                )
            }
            category?.apply {
                BundleUtils.put(
                    bundle,
                    "category",
                    this
                )
            }

            editFacilityFragment.arguments = bundle

            return editFacilityFragment
        }
    }

    // helpers document loading
    // -----------------------------------------------------------------------------------------------------------------

    private fun loadUserDocument(vm: EditFacilityViewModel, uri: Uri, user: User?) {
        // The document arrives through the view model's callback; applyUserMeta then completes it
        // and adds it.
        vm.loadDocument(uri.toString()) { document ->
            applyUserMeta(uri, user, vm, document)
        }
    }

    private fun applyUserMeta(
        uri: Uri,
        user: User?,
        vm: EditFacilityViewModel,
        document: Document?
    ) {
        // A null document adds nothing. Otherwise a copy is built with the URI's last path segment
        // as title and the current user's meta author and source, both null when there is no user,
        // and it is then added through addDocument.
        document?.newBuilder()
            ?.title(uri.lastPathSegment)
            ?.meta(
                Meta.builder()
                    .author(user?.meta?.author)
                    .source(user?.meta?.source)
                    .build()
            )
            ?.build()
            ?.also { updated ->
                vm.addDocument(updated)
            }
    }
}
