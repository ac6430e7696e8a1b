/*
 * Shows a bottom sheet built in code from its arguments: a title and a description field filled in
 * beforehand, a save button and a delete button. Saving parses the stored icon name, reports the
 * typed text to a Listener and dismisses. Deleting reports the segment id and dismisses. The
 * listener is looked up on each click, so the sheet holds no reference to it. Create the sheet
 * through newInstance, since onCreateView requires the arguments it writes.
 */
package app.picker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.sdk.objects.ooi.WaypointIcon

/** Bottom sheet to rename, describe or delete a waypoint of a recorded track segment. */
class WaypointBottomSheetFragment : BottomSheetDialogFragment() {
    /** Where the sheet was opened from. */
    enum class Origin { IXVAVIO }

    interface Listener {
        fun onDeleteSegmentRequested(fragment: WaypointBottomSheetFragment, segmentId: String)
        fun onWaypointEdited(fragment: WaypointBottomSheetFragment, segmentId: String?, title: String, icon: WaypointIcon, description: String?)
    }

    /**
     * The parent fragment is tried before the activity. If neither implements Listener, the
     * buttons only close the sheet.
     */
    private fun listener(): Listener? = (parentFragment as? Listener) ?: (activity as? Listener)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val args = requireArguments()
        // May be null, which hides the delete button and is passed on unchanged when saving.
        val segmentId = args.getString(ARG_SEGMENT_ID)
        val title = EditText(context).apply { setText(args.getString(ARG_TITLE)) }
        val description = EditText(context).apply { setText(args.getString(ARG_DESCRIPTION)) }
        val save = Button(context).apply {
            setText(android.R.string.ok)
            setOnClickListener {
                // Parsed only when save is clicked. A name that is not a WaypointIcon constant
                // throws there rather than when the sheet is created.
                val icon = WaypointIcon.valueOf(args.getString(ARG_ICON)!!)
                // The title is sent as typed, even when empty, while a blank description is sent
                // as null.
                listener()?.onWaypointEdited(this@WaypointBottomSheetFragment, segmentId, title.text.toString(), icon,
                    description.text.toString().ifBlank { null })
                dismiss()
            }
        }
        val delete = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_delete)
            // Only a waypoint with a segment can be deleted.
            visibility = if (segmentId != null) View.VISIBLE else View.GONE
            setOnClickListener {
                segmentId?.let { listener()?.onDeleteSegmentRequested(this@WaypointBottomSheetFragment, it) }
                dismiss()
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // 16 dp in pixels, truncated: at density 2.625 this gives 42.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(title)
            addView(description)
            addView(save)
            addView(delete)
        }
    }

    companion object {
        private const val ARG_ORIGIN = "origin"
        private const val ARG_SEGMENT_ID = "segment_id"
        private const val ARG_TITLE = "title"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_ICON = "icon"

        /**
         * Every value goes into the argument Bundle, so a sheet re-created by the fragment manager
         * gets the same values back.
         */
        @JvmStatic
        fun newInstance(origin: Origin, segmentId: String?, title: String?, description: String?, iconName: String): WaypointBottomSheetFragment =
            WaypointBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ORIGIN, origin.name)
                    putString(ARG_SEGMENT_ID, segmentId)
                    putString(ARG_TITLE, title)
                    putString(ARG_DESCRIPTION, description)
                    putString(ARG_ICON, iconName)
                }
            }
    }
}
