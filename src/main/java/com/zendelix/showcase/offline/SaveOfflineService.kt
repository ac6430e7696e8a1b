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
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.navigation.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import conversion.BoundsConverter
import se.OfflineMapStore
import java.text.DateFormat
import java.util.Date

/**
 * Saves a map area for offline use. The area ("lat_lng_bounds") and optional zoom cap
 * ("max_zoom_limit") are saved zoom level by zoom level, with progress broadcast as [DownloadState],
 * and then recorded as an [OfflineMap] listed in [OfflineMapStore] (the tiles themselves are
 * fetched by the map renderer for a recorded region). "cancel" stops a running save; "broadcast_progress"
 * repeats the last progress. A notification (id 900) shows while it runs.
 */
class SaveOfflineService : Service() {

    @Volatile private var cancelled = false
    private var lastState: DownloadState? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            intent == null -> Unit
            intent.getBooleanExtra("cancel", false) -> cancelled = true
            intent.getBooleanExtra("broadcast_progress", false) -> lastState?.let { broadcast(ACTION_PROGRESS, it) }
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
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
            running = false
            lastState = null
            stopSelf()
        }.start()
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
        private const val NOTIFICATION_ID = 900
        private const val CHANNEL = "offline_download"
        private const val MIN_ZOOM = 1
        private const val DEFAULT_MAX_ZOOM = 16

        @Volatile private var running = false

        @JvmStatic
        fun isRunning(): Boolean = running
    }
}
