/*
 * Listens to a YouTube player's events and records what is needed to restore playback: the playing
 * state, the video id, the current second and any HTML5 player error. resumeOnPlayer uses that
 * record to reload or cue the same video at the saved second. The active flag, set by activate and
 * deactivate, decides between load and cue for a video that was playing.
 */
package app.media

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class YouTubeTracker : AbstractYouTubePlayerListener() {

    private var active = false
    private var playing = false
    private var lastError: PlayerError? = null
    private var videoId: String? = null
    private var currentSecond = 0f

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
        when (state) {
            PlayerState.PLAYING -> playing = true
            // Buffering, cued and other states leave playing unchanged, so it reflects the last
            // play, pause or end event.
            PlayerState.PAUSED, PlayerState.ENDED -> playing = false
            else -> { }
        }
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        currentSecond = second
    }

    override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {
        this.videoId = videoId
    }

    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerError) {
        // Other error kinds are not stored, so resumeOnPlayer only acts after an HTML5 player
        // error.
        if (error == PlayerError.HTML_5_PLAYER) {
            lastError = error
        }
    }

    fun activate() {
        active = true
    }

    fun deactivate() {
        active = false
    }

    // Restores the last video at the last position after an HTML5 player error
    fun resumeOnPlayer(youTubePlayer: YouTubePlayer) {
        // A video that was playing goes through loadVideo, which depends on active. A paused one
        // always uses cueVideo. With no videoId nothing is reloaded.
        videoId?.also { id ->
            if (playing && lastError == PlayerError.HTML_5_PLAYER) {
                youTubePlayer.loadVideo(active, id, currentSecond)
            } else if (!playing && lastError == PlayerError.HTML_5_PLAYER) {
                youTubePlayer.cueVideo(id, currentSecond)
            }
        }
        // Clearing the error means a second call does nothing unless a new HTML5 error arrives.
        lastError = null
    }

}
