/*
 * The sheet's view is an empty FrameLayout with a generated id, and onViewCreated adds a
 * SnippetListFragment into it that receives this sheet's own arguments.
 */
package com.zendelix.showcase.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.snippet.SnippetListFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A bottom sheet listing the snippets of a tapped map cluster (its list is a child fragment). */
class ClusterMapSnippetBottomSheet : BottomSheetDialogFragment() {

    /**
     * The generated id is needed because the fragment transaction names its container by id.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = View.generateViewId() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is added only on first creation, because after recreation the child fragment
        // manager restores it and adding again would stack a second list.
        if (savedInstanceState == null) {
            val list = SnippetListFragment().apply { arguments = this@ClusterMapSnippetBottomSheet.arguments }
            childFragmentManager.beginTransaction().add(view.id, list).commit()
        }
    }
}
