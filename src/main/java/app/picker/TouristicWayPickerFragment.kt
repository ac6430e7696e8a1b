/*
 * Shows the loaded touristic ways as items in a tree picker child fragment and reports the
 * currently selected ways to a retained listener. The Builder writes the options into the
 * arguments, onCreate reads them back, and onCreateView then needs them to build the tree picker
 * and the optional floating button. onActivityCreated switches the loading view to busy and
 * observes the view model. A loaded list fills the picker with the preselected ids ticked. A null
 * list shows an error whose reload action clears the picker and asks the view model again.
 */
package app.picker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.TouristicWayViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.framework.TreePickerFragment
import com.zendelix.showcase.framework.TreePickerFragment.TreePickerItem
import com.zendelix.showcase.framework.views.LoadingStateView
import app.binding.ViewBinder
import app.navigation.FragmentUtils
import app.display.DisplayUtils

class TouristicWayPickerFragment : BaseModuleFragment(), TreePickerFragment.Listener {
    /**
     * Set from the arguments in onCreate, each defaulting to false when absent.
     */
    private var singleSelect = false
    private var autoCloseOnSingleSelect = false
    private var showAssumeButton = false
    private var hideSingleSelectRadioButton = false

    @BaseFragment.Retained private var listener: SelectionListener? = null
    private lateinit var viewModel: TouristicWayViewModel
    private var loadingStateView: LoadingStateView? = null
    /**
     * Ids ticked when the list first arrives; empty when the arguments carry none.
     */
    private lateinit var preselectedItems: List<String>

    private var treePickerFragment: TreePickerFragment? = null
    /**
     * Last value from the view model: null before loading and after a failed load. Selections are
     * mapped back to these objects by id.
     */
    private var touristicWays: List<PlatformDataObject>? = null

    interface SelectionListener {
        fun onTouristicWaysSelected(touristicWays: List<PlatformDataObject>)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewBinder = ViewBinder.create(com.zendelix.alpeadriatrail.R.layout.fragment_container_module, inflater, container)
        // The module parts: a toolbar and a loading state view...
        val toolbar = viewBinder.find<Toolbar>(com.zendelix.alpeadriatrail.R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.setTitle(R.string.touristicWays)

        val coordinatorLayout = viewBinder.find<CoordinatorLayout>(com.zendelix.alpeadriatrail.R.id.container_module)
        loadingStateView = viewBinder.find(com.zendelix.alpeadriatrail.R.id.loading_state)

        // ...the tree picker fragment...
        treePickerFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_TREE_PICKER) as TreePickerFragment?
        if (treePickerFragment == null && FragmentUtils.isReady(this)) {
            // A tree picker already restored under its tag is reused rather than adding a second
            // one. A new one takes the options read in onCreate, so onCreate must have run before
            // this view is built.
            treePickerFragment = TreePickerFragment.newInstance(singleSelect, showAssumeButton,
                hideSingleSelectRadioButton, includeSubItemSelectionOnGroup = false,
                hideItemIcons = false,  hideGroupIcons = true)

            childFragmentManager.beginTransaction()
                .replace(com.zendelix.alpeadriatrail.R.id.fragment_container, treePickerFragment!!, FRAGMENT_TAG_TREE_PICKER)
                .commit()
        }

        // ...and if needed a floating action button.
        if (showAssumeButton) {
            // Adds 24 dp, converted to pixels, to the container's existing bottom padding. For
            // example, 16 dp becomes 40 dp, leaving extra space below the list while the button is
            // shown.
            viewBinder.find<View>(com.zendelix.alpeadriatrail.R.id.fragment_container)?.also {
                it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight,
                    it.paddingBottom + DisplayUtils.dpToPx(requireContext(), 24f))
            }
            // The button layout is inflated straight into the coordinator layout, so its view is
            // found there afterwards.
            inflater.inflate(com.zendelix.alpeadriatrail.R.layout.view_extended_floating_action_button, coordinatorLayout)
            coordinatorLayout.findViewById<View>(com.zendelix.alpeadriatrail.R.id.floating_action_button).setOnClickListener { onFloatingButtonClicked(it) }
        }

        // Finally set the layout results and done.
        val view = viewBinder.root
        setupContentView(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Stays busy until the observer below receives its first value.
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        viewModel.touristicWays.observe(getLifecycleOwner(), Observer {
            onTouristicWaysLoaded(it)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(TouristicWayViewModel::class.java)

        singleSelect = arguments?.getBoolean(ARG_SINGLE_SELECT, false) ?: false
        autoCloseOnSingleSelect = arguments?.getBoolean(ARG_AUTO_CLOSE_ON_SINGLE_SELECT, false) ?: false
        showAssumeButton = arguments?.getBoolean(ARG_SHOW_ASSUME_BUTTON, false) ?: false
        hideSingleSelectRadioButton = arguments?.getBoolean(ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON, false) ?: false
        preselectedItems = arguments?.getStringArrayList(ARG_PRESELECTED_ITEMS)?.toList() ?: emptyList()
    }

    override fun onItemSelectionChanged(item: TreePickerItem, selected: Boolean, allSelectedItems: List<TreePickerItem>) {
        // With auto close, a single selection is confirmed at once; the listener below is still
        // notified after that.
        if (singleSelect && autoCloseOnSingleSelect) {
            confirmSelection()
        }

        // Reads the picker's own selected items rather than allSelectedItems and drops items
        // without an id. Ways keep their loaded order: with a, b, c loaded and c then a selected,
        // a then c is reported. Before loading, the list is empty.
        val selectedItemIds = treePickerFragment?.selectedItems?.mapNotNull { it.id }?.toSet() ?: emptySet()
        listener?.onTouristicWaysSelected(touristicWays?.filter { selectedItemIds.contains(it.id) } ?: emptyList())
    }

    private fun onTouristicWaysLoaded(ways: List<PlatformDataObject>?) {
        // Stored even when null, so after a failed load any selection reports an empty list.
        touristicWays = ways

        if (ways != null) {
            loadingStateView?.setState(LoadingStateView.State.IDLE)
            treePickerFragment?.items = createSelectionItems(ways, preselectedItems)
        } else {
            loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
            // The error state offers a reload; the message and the click handler are set each time
            // loading fails.
            loadingStateView?.setMessage(requireContext().getString(R.string.action_try_reload))
            loadingStateView?.setOnReloadClickListener { onReloadClicked(it) }
        }
    }

    private fun onFloatingButtonClicked(view: View) {
        confirmSelection()
    }

    private fun onReloadClicked(view: View) {
        // Old items are removed first so the picker is empty while busy. The observer fills it
        // again when the view model delivers.
        treePickerFragment?.clearItems()
        loadingStateView?.setState(LoadingStateView.State.BUSY)
        viewModel.reload()
    }

    /**
     * Collects picker options and writes them into an arguments bundle, either through build or
     * for callers that need only the bundle.
     */
    class Builder {
        private var title: String = ""
        private var preselectedItems: List<String>? = null
        private var singleSelect = false
        private var autoCloseOnSingleSelect = false
        private var showAssumeButton = false
        private var hideSingleSelectRadioButton = false

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setPreselectedItems(preselectedItems: List<String>): Builder {
            this.preselectedItems = CollectionUtils.safeCopy(preselectedItems)
            return this
        }

        fun setShowAssumeButton(showAssumeButton: Boolean): Builder {
            this.showAssumeButton = showAssumeButton
            return this
        }

        /**
         * Also resets auto close and the hidden radio button to false, so calling it after
         * setOptions undoes those two options.
         */
        fun setSingleSelect(singleSelect: Boolean): Builder {
            setOptions(singleSelect, false, false)
            return this
        }

        fun setOptions(singleSelect: Boolean, autoCloseOnSingleSelect: Boolean, hideSingleSelectRadioButton: Boolean): Builder {
            this.singleSelect = singleSelect
            this.autoCloseOnSingleSelect = autoCloseOnSingleSelect
            this.hideSingleSelectRadioButton = hideSingleSelectRadioButton
            return this
        }

        fun build(): TouristicWayPickerFragment {
            return TouristicWayPickerFragment().apply {
                arguments = toBundle()
            }
        }

        fun toBundle(): Bundle {
            val bundle = Bundle()
            // The title is stored under module_title, a key this fragment does not read itself.
            bundle.putString("module_title", title)
            // Omitted when never set; onCreate then falls back to no preselected ids.
            preselectedItems?.let { bundle.putStringArrayList(ARG_PRESELECTED_ITEMS, ArrayList(it)) }
            bundle.putBoolean(ARG_SINGLE_SELECT, singleSelect)
            bundle.putBoolean(ARG_AUTO_CLOSE_ON_SINGLE_SELECT, autoCloseOnSingleSelect)
            bundle.putBoolean(ARG_SHOW_ASSUME_BUTTON, showAssumeButton)
            bundle.putBoolean(ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON, hideSingleSelectRadioButton)
            return bundle
        }
    }

    companion object {
        // Args: SINGLE, AUTO_CLOSE_ON_SINGLE, ASSUME_BUTTON, PRESELECT_IDS
        const val ARG_SINGLE_SELECT = "single_select"
        const val ARG_AUTO_CLOSE_ON_SINGLE_SELECT = "auto_close_on_single_select"
        const val ARG_SHOW_ASSUME_BUTTON = "show_assume_button"
        const val ARG_PRESELECTED_ITEMS = "preselected_items"
        const val ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON = "hide_single_selection_radio_button"
        const val FRAGMENT_TAG_TREE_PICKER = "tree_picker_fragment"

        fun newBuilder() = Builder()

        /**
         * Builds one item per way, ticked when its id appears in preselectedItems; items keep the
         * order of the loaded list.
         */
        private fun createSelectionItems(touristicWays: List<PlatformDataObject>, preselectedItems: List<String>): List<TreePickerItem> =
            touristicWays.map {
                TreePickerItem(it.title, it.id).also { item ->
                    item.isSelected = preselectedItems.contains(it.id)
                }
            }
    }
}
