package discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.navigation.FragmentUtils
import app.snippet.ContentListFragment
import app.snippet.SnippetListFragment
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.showcase.framework.BaseFragment
import hg.FilterQuery2

/** The "discover" tab: the project's content, in the order the backend recommends it. */
class DiscoverPageFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context).apply { id = R.id.fragment_container }
        if (childFragmentManager.findFragmentByTag(TAG_LIST) == null && FragmentUtils.isActive(this)) {
            val list = ContentListFragment.builder()
                .showHeader(false)
                .listBuilder(
                    SnippetListFragment.builder()
                        .columns(1)
                        .pageSize(20)
                        .showMap(false)
                        .query(FilterQuery2(FilterQueryX.builder().build()))
                ).build()
            childFragmentManager.beginTransaction().add(R.id.fragment_container, list, TAG_LIST).commit()
        }
        return root
    }

    private companion object {
        const val TAG_LIST = "discover_list"
    }
}
