package app.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseModuleFragment

/** Detail screen of one content object, opened from snippet lists and the map. */
open class OoiDetailFragment : BaseModuleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (16 * resources.displayMetrics.density).toInt()
        return TextView(requireContext()).apply {
            setPadding(padding, padding, padding, padding)
            text = requireArguments().getString(ARG_TITLE) ?: requireArguments().getString(ARG_ID)
        }
    }

    override fun moduleTitle(): String? = arguments?.getString(ARG_TITLE)

    companion object {
        const val ARG_ID = "ooi_id"
        const val ARG_TITLE = "module_title"

        @JvmStatic
        fun newInstance(snippet: OoiSnippet): OoiDetailFragment = newInstance(snippet.id, snippet.title)

        @JvmStatic
        fun newInstance(id: String?, title: String?): OoiDetailFragment = OoiDetailFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, id)
                putString(ARG_TITLE, title)
            }
        }
    }
}
