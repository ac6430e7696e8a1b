/*
 * One shared instance owns a lazily built ExoPlayer and a map from object id to object. play
 * resets both to a single object, enqueue appends another, and stop releases the player so that
 * the next call builds a fresh one. Media ids carry the object id, which lets the player's
 * transition callback find the object and pass it to the listeners.
 */
package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Plays the audio guides of content objects (the audio files of their images) with Media3's
 * ExoPlayer, one object after the other.
 */
class AudioGuidePlayer private constructor(private val context: Context) {

    interface Listener {
        fun onActiveChanged(active: Boolean)
        fun onMediaItemChanged(mediaItem: MediaItem, ooiDetailed: OoiDetailed)
        fun onPausedChanged(paused: Boolean)
    }

    private val listeners = mutableListOf<Listener>()
    private val playing = mutableMapOf<String, OoiDetailed>()
    private var exoPlayer: ExoPlayer? = null

    /**
     * A paused player still counts as playing, because a paused item sits in STATE_READY. Only
     * idle or ended reads false.
     */
    val isPlaying: Boolean
        get() = exoPlayer?.let { it.playbackState != Player.STATE_IDLE && it.playbackState != Player.STATE_ENDED } == true

    fun addListener(listener: Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Listeners are called on a copy, so one may remove itself during the callback.
     */
    internal fun notifyActive(active: Boolean) = listeners.toList().forEach { it.onActiveChanged(active) }

    private fun player(): ExoPlayer = exoPlayer ?: ExoPlayer.Builder(context).build().also { player ->
        exoPlayer = player
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val item = mediaItem ?: return
                // A media id "abc#2" gives "abc". Items whose object is no longer in the map are
                // skipped.
                val ooi = playing[item.mediaId.substringBefore('#')] ?: return
                listeners.toList().forEach { it.onMediaItemChanged(item, ooi) }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                listeners.toList().forEach { it.onPausedChanged(!isPlaying) }
            }
        })
    }

    /** The audio files of the object's images, as media items ("<ooi id>#<n>"). */
    private fun mediaItems(ooi: OoiDetailed): List<MediaItem> =
        ooi.images.mapNotNull { it.audioInfo?.takeIf { info -> info.isValid && info.url != null } }
            .mapIndexed { index, info ->
                MediaItem.Builder().setUri(info.url).setMediaId("${ooi.id}#$index")
                    .setMediaMetadata(MediaMetadata.Builder().setTitle(ooi.title).build()).build()
            }

    /** Plays the object's audio guide now, replacing what plays. */
    fun play(ooi: OoiDetailed) {
        // Clearing first keeps the map in step with the new playlist, which replaces all earlier
        // items.
        playing.clear()
        playing[ooi.id] = ooi
        player().apply {
            setMediaItems(mediaItems(ooi))
            prepare()
            play()
        }
    }

    /** Plays the object's audio guide after the current one. */
    fun enqueue(ooi: OoiDetailed) {
        playing[ooi.id] = ooi
        // The items join the end of the current playlist, and the playback state is left as it is.
        player().addMediaItems(mediaItems(ooi))
    }

    /** Stops and frees the player. */
    fun stop() {
        // Nulling the field makes player() build a new ExoPlayer, with its listener, on the next
        // play.
        exoPlayer?.release()
        exoPlayer = null
        playing.clear()
    }

    companion object {
        private var instance: AudioGuidePlayer? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AudioGuidePlayer =
            instance ?: AudioGuidePlayer(context.applicationContext).also { instance = it }
    }
}
