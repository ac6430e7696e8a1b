/*
 * The dialog lists the direct children of the category tree held by the TrackStatsViewModel of the
 * parent fragment, or of the activity when there is no parent. The tapped child goes to
 * MainActivity.
 */
package com.zendelix.showcase.ixvavio

import com.zendelix.showcase.MainActivity
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.ixvavio.TrackStatsViewModel
import com.zendelix.sdk.objects.category.CategoryTree

/** Picks the track category whose stats are edited; the choice goes to [MainActivity.selectCategory]. */
class TrackCategoryPicker : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The owner must match the one that loaded the tree; a different owner yields a separate
        // view model instance.
        val owner = parentFragment ?: requireActivity()
        val tree = ViewModelProvider(owner)[TrackStatsViewModel::class.java].categoryTreeData.value
        // Without a loaded tree the list is empty, and the dialog shows only the cancel button.
        val categories: List<CategoryTree> = tree?.children.orEmpty()
        return AlertDialog.Builder(requireContext())
            .setItems(categories.map { it.title ?: it.id }.toTypedArray()) { _, which -> MainActivity.selectCategory(categories[which]) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance() = TrackCategoryPicker()
    }
}
