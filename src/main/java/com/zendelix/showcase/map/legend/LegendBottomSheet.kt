/*
 * Shows overlay names in a bottom sheet: newInstance stores each overlay's raw name as a string
 * list in the arguments, and onCreateView reads it back as one text row per name.
 */
package com.zendelix.showcase.map.legend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.sdk.objects.project.map.BaseMapOverlay

/** A bottom sheet with the full map legend: one entry per overlay. */
class LegendBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 16 dp to pixels; at density 2.0 this gives 32 px.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            // requireArguments throws when the sheet has no arguments, so create it through
            // newInstance.
            requireArguments().getStringArrayList(ARG_LEGENDS)?.forEach { name ->
                addView(TextView(context).apply { text = name })
            }
        }

    companion object {
        private const val ARG_LEGENDS = "legends"

        @JvmStatic
        fun newInstance(legends: List<BaseMapOverlay>) = LegendBottomSheet().apply {
            arguments = Bundle().apply {
                // Overlays without a name are dropped, so the sheet can have fewer rows than
                // overlays.
                putStringArrayList(ARG_LEGENDS, ArrayList(legends.mapNotNull { it.overlayName?.mRawValue }))
            }
        }
    }
}
