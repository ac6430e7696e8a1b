/*
 * Lists the items of the MY_MAP basket by title. The basket and the items it names are loaded
 * through a BaseRequest, and the async callback adds one clickable row per item, but only while
 * the fragment still has a view.
 */
package ah

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.navigation.FragmentUtils
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseModuleFragment

/**
 * "My map": the content the user collected in the special MY_MAP list. Items stored on the device
 * are listed with their titles; a tap opens the item.
 */
class MyMapFragment : BaseModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        val context = inflater.context.applicationContext
        // A null result counts as an empty list, so the screen stays empty instead of failing.
        BaseRequest.of { loadItems(context) }.async { items -> if (view != null) bind(list, items.orEmpty()) }
        return ScrollView(inflater.context).apply { addView(list) }
    }

    private fun loadItems(context: Context): List<OoiSnippet> {
        val manager = RepositoryManager.instance(context)
        // No stored basket means no items.
        val basket = manager.baskets.loadBlocking(BasketsRepository.BasketId.MY_MAP.localId) ?: return emptyList()
        // The basket's "items" entry is read as a list of maps; entries that are not maps or have
        // no string "id" are dropped.
        val ids = (basket.get("items") as? List<*>).orEmpty().mapNotNull { (it as? Map<*, *>)?.get("id") as? String }
        // Each id is looked up in the repositories in order and the first detailed object wins;
        // ids found nowhere are left out, so the list can be shorter than the basket.
        return ids.mapNotNull { id -> manager.repositories().firstNotNullOfOrNull { it.loadBlocking(id) as? OoiDetailed }?.asSnippet() }
    }

    private fun bind(list: LinearLayout, items: List<OoiSnippet>) {
        // 16 dp in pixels, e.g. 32 px at density 2.0.
        val pad = (16 * resources.displayMetrics.density).toInt()
        items.forEach { snippet ->
            list.addView(TextView(list.context).apply {
                text = snippet.title
                setPadding(pad, pad, pad, pad)
                setOnClickListener { FragmentUtils.openOoi(this@MyMapFragment, snippet) }
            })
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context) = MyMapFragment()
    }
}
