package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.offline.OfflineContent
import se.OfflineMapStore

/**
 * What is saved for offline use: the saved maps counted from the offline map store, or the
 * contents saved for offline use.
 */
class OfflineItemsFragment : BaseModuleFragment() {
    private var countView: TextView? = null

    private val type get() = OfflineContent.Type.valueOf(requireArguments().getString(ARG_TYPE)!!)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (16 * resources.displayMetrics.density).toInt()
        return TextView(inflater.context).apply {
            setPadding(padding, padding, padding, padding)
            countView = this
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        update()
        // The count follows the store while the screen is shown.
        OfflineMapStore.getLiveMaps(requireContext())?.observe(viewLifecycleOwner) { update() }
    }

    /** Shows how many items are saved: complete maps, or the saved contents (each once). */
    private fun update() {
        val context = context ?: return
        if (type == OfflineContent.Type.OOI) {
            val offline = RepositoryManager.instance(context).offlineContents
            BaseRequest.of { offline.syncEngine.entries().mapNotNull { it.json?.path("id")?.asText(null) }.distinct().size }
                .async { count -> count?.let { countView?.text = it.toString() } }
            return
        }
        countView?.text = OfflineMapStore.countMaps(context, type == OfflineContent.Type.OOI).toString()
    }

    override fun onDestroyView() {
        countView = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_TYPE = "offline_type"

        @JvmStatic
        fun newInstance(context: Context, type: OfflineContent.Type): OfflineItemsFragment = OfflineItemsFragment().apply {
            arguments = Bundle().apply { putString(ARG_TYPE, type.name) }
        }
    }
}
