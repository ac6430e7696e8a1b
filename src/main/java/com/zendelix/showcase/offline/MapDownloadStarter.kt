package com.zendelix.showcase.offline

import android.content.Context
import app.map.MapDownloadTask
import app.offline.MapDownloadListener
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Collects the offline maps of a download as they are loaded; when the last one arrived the
 * listener gets all of them.
 */
class MapDownloadStarter {
    private val loaded = mutableListOf<OfflineMap>()

    /** Loads the saved offline maps [entries] (id -> download complete); [listener] gets those that loaded. */
    fun load(context: Context, entries: List<Map.Entry<String, Boolean>>, listener: ResultListener<Any?>) {
        if (entries.isEmpty()) return listener.onResult(emptyList<OfflineMap>())
        val oax = OAX(context)
        val repository = RepositoryManager.instance(context).offlineMaps
        val remaining = AtomicInteger(entries.size)
        entries.forEachIndexed { index, entry ->
            @Suppress("UNCHECKED_CAST")
            repository.load(entry.key).async(MapDownloadListener(this, remaining, listener, index.toLong(), null, context, oax, entry, repository) as ResultListener<OfflineMap?>)
        }
    }

    companion object {
        /** Called for every loaded map; [remaining] counts the maps still missing. */
        @JvmStatic
        fun onOfflineMapLoaded(
            starter: MapDownloadStarter, remaining: AtomicInteger, listener: ResultListener<Any?>?, mapId: Long,
            task: MapDownloadTask?, context: Context, oax: OAX, entry: Map.Entry<*, *>?, repository: OfflineMapsRepository,
            offlineMap: OfflineMap?,
        ) {
            val done = synchronized(starter.loaded) {
                offlineMap?.let { starter.loaded.add(it) }
                remaining.decrementAndGet() <= 0
            }
            if (done) listener?.onResult(starter.loaded.toList())
        }
    }
}
