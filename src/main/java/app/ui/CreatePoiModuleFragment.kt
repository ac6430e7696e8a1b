/*
 * Builds a one-field form for creating a point of interest and sends each title edit to the edit
 * view model as a builder update. The view model reads and writes through the point-of-interest
 * repository of the repository manager. The fragment's arguments carry an optional creation place
 * and a flag for opening the picker. When loaded data has no point yet, the stored place is
 * written into the builder first. That call returns without binding the title.
 */
package app.ui

import android.app.Application
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.EditViewModel
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.Poi

/** Creates a point of interest of the user at a place of the map, with a title. */
class CreatePoiModuleFragment : EditModuleFragment<Poi, Poi.Builder>() {

    /** Keeps the user's points of interest in their repository. */
    class PoiViewModel(application: Application) : EditViewModel<Poi, Poi.Builder>(application) {
        /**
         * Resolved from the application context on every call, so the view model keeps no
         * repository reference of its own.
         */
        override fun repository(): Repository<Poi> = RepositoryManager.instance(getApplication()).pois
    }

    /**
     * Held only while the view exists: set in createFormView, cleared in onDestroyView, and null
     * outside that span.
     */
    private var titleEdit: EditText? = null

    /**
     * A provider scoped to this fragment hands back the same PoiViewModel across configuration
     * changes while the fragment lives.
     */
    override fun createViewModel(): EditViewModel<Poi, Poi.Builder> = ViewModelProvider(this)[PoiViewModel::class.java]

    override fun createFormView(inflater: LayoutInflater): View {
        val edit = EditText(inflater.context)
        titleEdit = edit
        addTextWatcher(edit, object : helpers.EditTextWatcher {
            // Every change writes the whole current text as the title, so an emptied field sets an
            // empty title rather than keeping the old one.
            override fun onTextEdited(editable: Editable) = editViewModel().update { title(editable.toString()) }
        })
        return LinearLayout(inflater.context).apply { addView(edit) }
    }

    override fun onDataLoaded(data: Poi?) {
        // Nothing is bound until data has loaded.
        data ?: return
        val args = requireArguments()
        // The new point gets the place it was created for, once.
        if (data.point == null && args.containsKey(ARG_LAT)) {
            // newInstance stores latitude and longitude as a pair, so the latitude key being
            // present means the longitude is there too.
            val point = ApiLocation.builder().latitude(args.getDouble(ARG_LAT)).longitude(args.getDouble(ARG_LNG)).build()
            editViewModel().update { point(point) }
            // Returns before the title is bound or the picker considered; once the builder holds a
            // point, this branch no longer matches.
            return
        }
        app.common.TextBinder.setText(titleEdit, data.title)
        // The picker opens only when requested and the data still has no point, for example after
        // newInstance(null, true).
        if (args.getBoolean(ARG_OPEN_EDITOR) && data.point == null) openPointPickerFromButton()
    }

    override fun onDestroyView() {
        // Cleared before the superclass teardown so the destroyed EditText is not kept by the
        // fragment.
        titleEdit = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_LAT = "lat"
        private const val ARG_LNG = "lng"
        private const val ARG_OPEN_EDITOR = "open_editor"

        /** A new point of interest at [point]; [openEditor] opens the point picker first. */
        @JvmStatic
        fun newInstance(point: ApiLocation?, openEditor: Boolean): CreatePoiModuleFragment = CreatePoiModuleFragment().apply {
            arguments = Bundle().apply {
                // With a null point no coordinates are stored, and onDataLoaded then skips setting
                // a place.
                point?.let {
                    putDouble(ARG_LAT, it.latitude)
                    putDouble(ARG_LNG, it.longitude)
                }
                putBoolean(ARG_OPEN_EDITOR, openEditor)
            }
        }
    }
}
