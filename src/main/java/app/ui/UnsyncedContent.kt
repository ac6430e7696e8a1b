package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.framework.BaseModuleFragment

/** Lists the user's content that is not synced yet, grouped by the repository holding it. */
class UnsyncedContent : BaseModuleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ids = RepositoryManager.instance(requireContext()).syncManager.syncStatusLiveData.value?.unsyncedObjectIds
        val rows = mapByRepository(requireContext(), ids)?.flatMap { (type, list) -> list.map { "${type.identifier}: $it" } } ?: emptyList()
        return ListView(inflater.context).apply { adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, rows) }
    }

    companion object {
        @JvmStatic
        fun create(): UnsyncedContent = UnsyncedContent()

        /** [ids] grouped by the repository their local id names; null without ids. Ids of no repository are left out. */
        @JvmStatic
        fun mapByRepository(context: Context, ids: List<String>?): Map<Repository.Type, List<String>>? =
            ids?.mapNotNull { id -> Repository.Type.fromId(id)?.let { it to id } }?.groupBy({ it.first }, { it.second })
    }
}
