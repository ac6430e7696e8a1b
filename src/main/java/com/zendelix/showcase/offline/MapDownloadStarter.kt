package com.zendelix.showcase.offline

import android.content.Context
import app.map.MapDownloadTask
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Collects the offline maps of a download as they are loaded; when the last one arrived the
 * listener gets all of them.
 */
class MapDownloadStarter {
    private val loaded = mutableListOf<OfflineMap>()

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
