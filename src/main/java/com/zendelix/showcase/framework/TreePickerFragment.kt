/*
 * Shows a list of items inside a scroll view, as check boxes or, in single-select mode, as radio
 * buttons, and keeps each item's isSelected in step with its row. Assigning items rebuilds the
 * rows at once if the view exists; otherwise onCreateView builds them later. A row change updates
 * the items and, in single-select mode, rebuilds all rows. It then passes the changed item and the
 * current selection to the parent fragment when that fragment implements Listener.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView

/**
 * Picks items of a list (single or multiple selection) and reports every change to the parent
 * fragment ([Listener]).
 */
class TreePickerFragment : BaseFragment() {

    class TreePickerItem(val title: String?, val id: String?) {
        var isSelected = false
    }

    interface Listener {
        fun onItemSelectionChanged(item: TreePickerItem, selected: Boolean, allSelectedItems: List<TreePickerItem>)
    }

    private var container: LinearLayout? = null

    /**
     * Items are held by reference, so selection changes made here show up on the caller's item
     * objects.
     */
    var items: List<TreePickerItem> = emptyList()
        set(value) {
            field = value
            render()
        }

    val selectedItems: List<TreePickerItem>
        get() = items.filter { it.isSelected }

    /**
     * Both flags are read from the arguments on each access; missing arguments or keys read as
     * false.
     */
    private val singleSelect get() = arguments?.getBoolean(ARG_SINGLE_SELECT) ?: false
    private val hideSingleSelectRadioButton get() = arguments?.getBoolean(ARG_HIDE_RADIO) ?: false

    fun clearItems() {
        items = emptyList()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(inflater.context).apply {
            container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            addView(container)
            render()
        }

    override fun onDestroyView() {
        super.onDestroyView()
        container = null
    }

    private fun render() {
        // Without a view (before onCreateView or after onDestroyView) there is nothing to draw;
        // the next onCreateView renders the current items.
        val layout = container ?: return
        layout.removeAllViews()
        for (item in items) {
            val row: CompoundButton = if (singleSelect) RadioButton(layout.context) else CheckBox(layout.context)
            row.text = item.title
            // isChecked is set before the listener is attached, so drawing the stored state does
            // not call onChecked.
            row.isChecked = item.isSelected
            if (singleSelect && hideSingleSelectRadioButton) row.buttonDrawable = null
            row.setOnCheckedChangeListener { _, checked -> onChecked(item, checked) }
            layout.addView(row)
        }
    }

    private fun onChecked(item: TreePickerItem, checked: Boolean) {
        // Ignores events that repeat the stored state.
        if (item.isSelected == checked) return
        // The rows are standalone radio buttons, not a RadioGroup, so the other items are cleared
        // here and the rows redrawn below to show it.
        if (singleSelect && checked) items.forEach { it.isSelected = false }
        item.isSelected = checked
        if (singleSelect) render()
        (parentFragment as? Listener)?.onItemSelectionChanged(item, checked, selectedItems)
    }

    companion object {
        private const val ARG_SINGLE_SELECT = "single_select"
        private const val ARG_SHOW_ASSUME = "show_assume_button"
        private const val ARG_HIDE_RADIO = "hide_single_select_radio_button"
        private const val ARG_SUB_ITEMS = "include_sub_item_selection_on_group"
        private const val ARG_HIDE_ITEM_ICONS = "hide_item_icons"
        private const val ARG_HIDE_GROUP_ICONS = "hide_group_icons"

        @JvmStatic
        fun newInstance(
            singleSelect: Boolean, showAssumeButton: Boolean, hideSingleSelectRadioButton: Boolean,
            includeSubItemSelectionOnGroup: Boolean, hideItemIcons: Boolean, hideGroupIcons: Boolean
        ) = TreePickerFragment().apply {
            // The flags go into the arguments bundle, so they are kept when the system recreates
            // the fragment.
            arguments = Bundle().apply {
                putBoolean(ARG_SINGLE_SELECT, singleSelect)
                putBoolean(ARG_SHOW_ASSUME, showAssumeButton)
                putBoolean(ARG_HIDE_RADIO, hideSingleSelectRadioButton)
                putBoolean(ARG_SUB_ITEMS, includeSubItemSelectionOnGroup)
                putBoolean(ARG_HIDE_ITEM_ICONS, hideItemIcons)
                putBoolean(ARG_HIDE_GROUP_ICONS, hideGroupIcons)
            }
        }
    }
}
