package nearby

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.snippet.SnippetListFragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/** The list of content near the user, given by id; a tap on an item goes to the [Listener]. */
class NearbySnippetsFragment : Fragment(), SnippetListFragment.OoiListListener {

    interface Listener {
        fun onItemClick(fragment: NearbySnippetsFragment, item: OoiDetailed)
    }

    class Builder {
        private var ids: List<String>? = null
        private var emptyState: Any? = null

        fun setIds(ids: List<String>?) = apply { this.ids = ids }

        fun setEmptyState(emptyState: Any?) = apply { this.emptyState = emptyState }

        fun build() = NearbySnippetsFragment().also {
            it.pendingList = SnippetListFragment.builder().ids(ids.orEmpty()).emptyState(emptyState).build()
        }
    }

    private var pendingList: SnippetListFragment? = null
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(inflater.context).apply { id = View.generateViewId() }
        // After recreation the list is restored by the fragment manager with its arguments.
        pendingList?.let { childFragmentManager.beginTransaction().replace(frame.id, it).commit() }
        pendingList = null
        return frame
    }

    /** The listener gets the tapped item in full, loaded through the SDK. */
    override fun onSnippetClick(fragment: SnippetListFragment, item: OoiSnippet) {
        OAX(requireContext()).contents().loadOois(listOfNotNull(item.id)).async { oois ->
            oois?.firstOrNull()?.let { if (isAdded) listener?.onItemClick(this, it) }
        }
    }
}
