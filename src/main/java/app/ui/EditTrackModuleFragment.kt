/*
 * Builds a track form with a title field and a category button, and feeds edits into a view model
 * backed by the repository manager's tracks repository. When a track loads, its title and category
 * title are bound. A track without a category gets the one named by the default_category argument,
 * looked up in the loaded track category tree. A track that has a category gets the category icon
 * loaded into a TrackIconTarget. The category button opens a dialog listing the top-level track
 * categories.
 */
package app.ui

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.display.DisplayUtils
import app.viewmodel.EditViewModel
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Track

/** Edits a recorded track: its title, and shows its category on the selection button. */
open class EditTrackModuleFragment : EditModuleFragment<Track, Track.Builder>() {

    /** Keeps tracks in the device repository for tracks. */
    class TrackViewModel(application: Application) : EditViewModel<Track, Track.Builder>(application) {
        override fun repository(): Repository<Track> = RepositoryManager.instance(getApplication()).tracks
    }

    /**
     * Readable from outside but set only here; null before createFormView and after onDestroyView.
     */
    var selectionButton: SelectionButton? = null
        private set
    private var titleEdit: EditText? = null

    override fun createViewModel(): EditViewModel<Track, Track.Builder> =
        androidx.lifecycle.ViewModelProvider(this)[TrackViewModel::class.java]

    override fun createFormView(inflater: LayoutInflater): View {
        val context = inflater.context
        titleEdit = EditText(context)
        selectionButton = SelectionButton(context).apply { setOnClickListener { openCategoryPicker() } }
        // Each edit writes the whole field text as the track's title.
        addTextWatcher(titleEdit, object : helpers.EditTextWatcher {
            override fun onTextEdited(editable: android.text.Editable) = editViewModel().update { title(editable.toString()) }
        })
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleEdit)
            addView(selectionButton)
        }
    }

    override fun onDataLoaded(data: Track?) {
        data ?: return
        app.common.TextBinder.setText(titleEdit, data.title)
        // Shows the category title as sub text, or null when the track has no category.
        selectionButton?.setSubText(data.category?.title)
        val category = data.category
        if (category == null) {
            // The recording's category (the default category) is taken once the track categories are loaded.
            val defaultId = arguments?.getString("default_category") ?: return
            oax().categories().loadTree(OoiType.TRACK, false).async { tree ->
                tree?.findCategory(defaultId)?.let { found -> if (isAdded) editViewModel().update { category(found) } }
            }
        } else {
            // The icon is requested only when the category has an icon id, and the target is sized
            // to 24 dp converted to pixels.
            category.icon?.id?.let { OAGlide.with(this).load(OAImage.builder(it).build()).into(TrackIconTarget(DisplayUtils.dpToPx(requireContext(), 24f), this, data)) }
        }
    }

    /** Lets the user choose the track's category among the track categories. */
    private fun openCategoryPicker() {
        // Only the tree's direct children are offered; a null tree gives an empty list and so an
        // empty dialog.
        oax().categories().loadTree(OoiType.TRACK, false).async { tree ->
            val categories = tree?.children.orEmpty()
            // The load is asynchronous, so the fragment may be detached by the time it returns; in
            // that case no dialog is shown.
            if (!isAdded) return@async
            // Items show the category title, or the id when the title is null; the tapped index
            // maps straight back into the same list.
            AlertDialog.Builder(requireContext())
                .setItems(categories.map { it.title ?: it.id }.toTypedArray()) { _, which -> editViewModel().update { category(categories[which]) } }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    override fun onDestroyView() {
        // Both views are dropped before the superclass teardown.
        selectionButton = null
        titleEdit = null
        super.onDestroyView()
    }
}
