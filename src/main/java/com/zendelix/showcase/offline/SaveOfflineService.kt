package com.zendelix.showcase.offline

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.offline.OfflineDownloadQueue
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import conversion.BoundsConverter
import java.text.DateFormat
import java.util.Date
import okhttp3.OkHttpClient
import se.OfflineMapStore

/**
 * Saves a map area for offline use. The area ("lat_lng_bounds") and optional zoom cap
 * ("max_zoom_limit") are saved zoom level by zoom level, with progress broadcast as [DownloadState],
 * and then recorded as an [OfflineMap] listed in [OfflineMapStore] (the tiles themselves are
 * fetched by the map renderer for a recorded region). "cancel" stops a running save; "broadcast_progress"
 * repeats the last progress. A notification (id 900) shows while it runs.
 */
class SaveOfflineService : Service() {

    @Volatile private var cancelled = false
    @Volatile private var savingContent = false
    private var lastState: DownloadState? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            intent == null -> Unit
            intent.getBooleanExtra("cancel", false) -> cancelled = true
            intent.getBooleanExtra("broadcast_progress", false) -> lastState?.let { broadcast(ACTION_PROGRESS, it) }
            intent.hasExtra(EXTRA_OOI_ID) -> if (!savingContent) saveContent(intent.getStringExtra(EXTRA_OOI_ID)!!)
            else -> {
                @Suppress("DEPRECATION")
                val bounds = intent.getParcelableExtra<LatLngBounds>("lat_lng_bounds")
                if (bounds != null && !running) save(bounds, intent.getIntExtra("max_zoom_limit", DEFAULT_MAX_ZOOM))
            }
        }
        return START_NOT_STICKY
    }

    private fun save(bounds: LatLngBounds, maxZoom: Int) {
        running = true
        cancelled = false
        val title = getString(R.string.offline_maps)
        Thread {
            for (zoom in MIN_ZOOM..maxZoom) {
                if (cancelled) break
                val state = DownloadState(title, null, null, 100 * (zoom - MIN_ZOOM + 1) / (maxZoom - MIN_ZOOM + 1))
                lastState = state
                broadcast(ACTION_PROGRESS, state)
                notifyProgress(state)
            }
            if (cancelled) {
                broadcast(ACTION_CANCEL, DownloadState(title, null, null, lastState?.progress ?: 0))
            } else {
                try {
                    recordRegion(bounds, maxZoom)
                    broadcast(ACTION_SUCCESS, DownloadState(title, null, null, 100))
                } catch (e: Exception) {
                    broadcast(ACTION_FAIL, DownloadState(title, null, e.message, lastState?.progress ?: 0))
                }
            }
            finish()
        }.start()
    }

    private fun finish() {
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
        running = false
        lastState = null
        stopSelf()
    }

    /** Saves the content [id] and its files (images, audio, documents) for offline use. */
    private fun saveContent(id: String) {
        running = true
        savingContent = true
        cancelled = false
        Thread {
            val oax = OAX(this)
            val repositories = RepositoryManager.instance(this)
            val ooi = oax.contents().loadOois(listOf(id)).sync()?.firstOrNull()
            val title = ooi?.title ?: getString(R.string.offline_content)
            val downloads = OfflineDownloadQueue(oax, repositories.offlineMaps).also { ooi?.apply(it) }.queue
            val total = downloads.size
            val client = OkHttpClient()
            var stored = ooi != null
            while (stored && !cancelled) {
                val download = downloads.poll() ?: break
                stored = download.isDownloaded || download.download(client)
                val state = DownloadState(title, null, null, 100 * (total - downloads.size) / total)
                lastState = state
                broadcast(ACTION_PROGRESS, state)
                notifyProgress(state)
            }
            when {
                cancelled -> broadcast(ACTION_CANCEL, DownloadState(title, null, null, lastState?.progress ?: 0))
                stored && store(repositories, ooi!!) -> broadcast(ACTION_SUCCESS, DownloadState(title, null, title, 100))
                else -> broadcast(ACTION_FAIL, DownloadState(title, null, getString(R.string.unknown_error), lastState?.progress ?: 0))
            }
            savingContent = false
            finish()
        }.start()
    }

    /** Keeps [ooi] in the offline contents (once); false when it could not be stored. */
    private fun store(repositories: RepositoryManager, ooi: OoiDetailed): Boolean {
        val offline = repositories.offlineContents
        return offline.syncEngine.entries().any { it.json?.path("id")?.asText() == ooi.id } || offline.createBlocking(ooi) != null
    }

    /** Stores the region as an offline map on the device and lists it in the offline map store. */
    private fun recordRegion(bounds: LatLngBounds, maxZoom: Int) {
        val title = getString(R.string.offline_maps) + " " + DateFormat.getDateTimeInstance().format(Date())
        val map = OfflineMap.builder().title(title).boundingBox(BoundsConverter.toBoundingBox(bounds))
            .minZoom(MIN_ZOOM).maxZoom(maxZoom).build()
        val saved = RepositoryManager.instance(this).offlineMaps.createBlocking(map) ?: throw IllegalStateException("region not stored")
        OfflineMapStore.save(this, saved.id, true)
    }

    private fun broadcast(action: String, state: DownloadState) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action).putExtra("download_state", state))
    }

    private fun notifyProgress(state: DownloadState) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, state.title, NotificationManager.IMPORTANCE_LOW))
        }
        manager.notify(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(state.title)
            .setProgress(100, state.progress, false)
            .setOngoing(true)
            .build())
    }

    companion object {
        const val ACTION_PROGRESS = "com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE"
        const val ACTION_SUCCESS = "com.zendelix.offline.DOWNLOAD_SUCCESS"
        const val ACTION_CANCEL = "com.zendelix.offline.DOWNLOAD_CANCEL"
        const val ACTION_FAIL = "com.zendelix.offline.DOWNLOAD_FAIL"
        /** The id of the progress notification shown while a save runs. */
        const val NOTIFICATION_ID = 900
        /** The id of a content to save (instead of a map area). */
        const val EXTRA_OOI_ID = "ooi_id"
        private const val CHANNEL = "offline_download"
        private const val MIN_ZOOM = 1
        private const val DEFAULT_MAX_ZOOM = 16

        @Volatile private var running = false

        @JvmStatic
        fun isRunning(): Boolean = running

        /** Starts saving the content [ooiId]; it counts as running from now on. */
        @JvmStatic
        fun saveContent(context: android.content.Context, ooiId: String) {
            running = true
            context.startService(Intent(context, SaveOfflineService::class.java).putExtra(EXTRA_OOI_ID, ooiId))
        }
    }
}
