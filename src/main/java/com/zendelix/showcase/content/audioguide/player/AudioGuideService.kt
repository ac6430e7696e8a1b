/*
 * Start and stop arrive as intents. The start action puts the service in the foreground and marks
 * the guide active. The stop action releases the shared AudioGuidePlayer, tells its listeners the
 * guide is inactive and ends the service. Bound clients hold the service through the binder and
 * attach listeners to that same player, whose state outlives the service.
 */
package com.zendelix.showcase.content.audioguide.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.zendelix.navigation.R

/**
 * Keeps the audio guide running in the foreground: started with "action_audio_guide_start",
 * stopped (and the player released) with "action_audio_guide_stop". Bound clients get it through
 * [Binder] and listen to the player.
 */
class AudioGuideService : Service() {

    inner class Binder : android.os.Binder() {
        fun getService(): AudioGuideService = this@AudioGuideService
    }

    private val binder = Binder()

    var isRunning = false
        private set

    /**
     * Resolves the process-wide player each time, so the service and its clients share one
     * instance.
     */
    private val player get() = AudioGuidePlayer.getInstance(this)

    override fun onBind(intent: Intent?): IBinder = binder

    /** A listener added while the guide runs is told that it runs. */
    fun addListener(listener: AudioGuidePlayer.Listener) {
        player.addListener(listener)
        if (isRunning) listener.onActiveChanged(true)
    }

    fun removeListener(listener: AudioGuidePlayer.Listener) = player.removeListener(listener)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                startForeground(NOTIFICATION_ID, notification())
                isRunning = true
                player.notifyActive(true)
            }
            ACTION_STOP -> {
                // startForegroundService needs a startForeground before the service may stop.
                startForeground(NOTIFICATION_ID, notification())
                stop()
            }
        }
        // The system does not recreate the service after killing it unless start intents are
        // pending.
        return START_NOT_STICKY
    }

    private fun stop() {
        player.stop()
        isRunning = false
        player.notifyActive(false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // stop() has already cleared isRunning, so this branch runs only when the system destroys
        // a running service, and the player is not released twice.
        if (isRunning) {
            isRunning = false
            player.stop()
            player.notifyActive(false)
        }
        super.onDestroy()
    }

    private fun notification() = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getString(R.string.audio_guide))
        .setOngoing(true)
        .build()
        .also {
            // Creating a channel whose id already exists leaves it as it is, and the channel is in
            // place before startForeground posts the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                    .createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.audio_guide), NotificationManager.IMPORTANCE_LOW))
            }
        }

    companion object {
        const val ACTION_START = "action_audio_guide_start"
        const val ACTION_STOP = "action_audio_guide_stop"
        private const val NOTIFICATION_ID = 901
        private const val CHANNEL = "audio_guide"
    }
}
