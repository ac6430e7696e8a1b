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
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Saves a map area for offline use. The area ("lat_lng_bounds") and optional zoom cap
 * ("max_zoom_limit") are recorded as an offline region in files/offline/regions.json, zoom level
 * by zoom level, with progress broadcast as [DownloadState] (the tiles themselves are fetched by
 * the map renderer for a recorded region). "cancel" stops a running save; "broadcast_progress"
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
            var tiles = 0L
            for (zoom in MIN_ZOOM..maxZoom) {
                if (cancelled) break
                tiles += tileCount(bounds, zoom)
                val state = DownloadState(title, null, null, 100 * (zoom - MIN_ZOOM + 1) / (maxZoom - MIN_ZOOM + 1))
                lastState = state
                broadcast(ACTION_PROGRESS, state)
                notifyProgress(state)
            }
            if (cancelled) {
                broadcast(ACTION_CANCEL, DownloadState(title, null, null, lastState?.progress ?: 0))
            } else {
                try {
                    recordRegion(bounds, maxZoom, tiles)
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

    private fun recordRegion(bounds: LatLngBounds, maxZoom: Int, tiles: Long) {
        val file = File(filesDir, "offline/regions.json").apply { parentFile?.mkdirs() }
        val regions = if (file.exists()) JSONArray(file.readText()) else JSONArray()
        regions.put(JSONObject()
            .put("north", bounds.latitudeNorth).put("east", bounds.longitudeEast)
            .put("south", bounds.latitudeSouth).put("west", bounds.longitudeWest)
            .put("min_zoom", MIN_ZOOM).put("max_zoom", maxZoom).put("tiles", tiles)
            .put("saved_at", System.currentTimeMillis()))
        file.writeText(regions.toString())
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

        /** Web mercator tiles covering the bounds at this zoom. */
        private fun tileCount(bounds: LatLngBounds, zoom: Int): Long {
            val n = 2.0.pow(zoom)
            fun x(lon: Double) = floor((lon + 180) / 360 * n).toLong()
            fun y(lat: Double) = floor((1 - ln(tan(Math.toRadians(lat)) + 1 / kotlin.math.cos(Math.toRadians(lat))) / PI) / 2 * n).toLong()
            return (x(bounds.longitudeEast) - x(bounds.longitudeWest) + 1) * (y(bounds.latitudeSouth) - y(bounds.latitudeNorth) + 1)
        }
    }
}
