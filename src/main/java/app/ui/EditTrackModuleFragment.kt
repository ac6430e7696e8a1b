package app.ui

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import app.viewmodel.EditViewModel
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

    var selectionButton: SelectionButton? = null
        private set
    private var titleEdit: EditText? = null

    override fun createViewModel(): EditViewModel<Track, Track.Builder> =
        androidx.lifecycle.ViewModelProvider(this)[TrackViewModel::class.java]

    override fun createFormView(inflater: LayoutInflater): View {
        val context = inflater.context
        titleEdit = EditText(context)
        selectionButton = SelectionButton(context)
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
        selectionButton?.setSubText(data.category?.title)
    }

    override fun onDestroyView() {
        selectionButton = null
        titleEdit = null
        super.onDestroyView()
    }
}
