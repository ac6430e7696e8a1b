package app.ui

import android.os.Bundle
import app.detail.OoiDetailFragment
import com.zendelix.sdk.objects.search.OoiSuggestion

/** The detail module of a content object chosen among the search suggestions. */
class OoiModuleFragment : OoiDetailFragment() {
    companion object {
        @JvmStatic
        fun newInstance(suggestion: OoiSuggestion): OoiModuleFragment = OoiModuleFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, suggestion.id)
                putString(ARG_TITLE, suggestion.title)
            }
        }
    }
}
