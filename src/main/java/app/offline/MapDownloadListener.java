/*
 * Adapts an SDK ResultListener so that a loaded offline map is forwarded to
 * MapDownloadStarter.onOfflineMapLoaded. The constructor captures the helper, the shared counter,
 * the outer listener, the map id, the task, the context, the SDK handle, the entry and the
 * repository. This lets the asynchronous result be handled later with exactly the values that were
 * current when the request was made.
 */
package app.offline;

import android.content.Context;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.showcase.offline.MapDownloadStarter;

import app.map.MapDownloadTask;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class MapDownloadListener implements ResultListener {

    public final MapDownloadStarter downloadHelper;

    /**
     * An AtomicInteger, so the same counter can be updated safely from callbacks on different
     * threads.
     */
    public final AtomicInteger remaining;

    public final ResultListener listener;

    public final long mapId;

    public final MapDownloadTask task;

    public final Context context;

    public final OAX oax;

    public final Map.Entry entry;

    public final OfflineMapsRepository offlineMapsRepository;

    public MapDownloadListener(MapDownloadStarter downloadHelper, AtomicInteger remaining, ResultListener listener, long mapId, MapDownloadTask task, Context context, OAX oax, Map.Entry entry, OfflineMapsRepository offlineMapsRepository) {
        this.downloadHelper = downloadHelper;
        this.remaining = remaining;
        this.listener = listener;
        this.mapId = mapId;
        this.task = task;
        this.context = context;
        this.oax = oax;
        this.entry = entry;
        this.offlineMapsRepository = offlineMapsRepository;
    }

    @Override
    public final void onResult(Object obj) {
        // The result is cast without a check, so any object that is not an OfflineMap throws
        // ClassCastException here.
        final OfflineMap offlineMap = (OfflineMap) obj;
        MapDownloadStarter.onOfflineMapLoaded(this.downloadHelper, this.remaining, this.listener, this.mapId, this.task, this.context, this.oax, this.entry, this.offlineMapsRepository, offlineMap);
    }
}
