package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/** The place picked on an elevation profile, for the map of the same screen. */
class ElevationProfileViewModel : ViewModel() {
    /** The picked snippet and whether the map should move to it. */
    data class Selection(val snippet: OoiSnippet, val focus: Boolean)

    val selection: LiveData<Selection?> = MutableLiveData()

    fun selectSnippet(snippet: OoiSnippet, focus: Boolean) {
        (selection as MutableLiveData).value = Selection(snippet, focus)
    }
}
