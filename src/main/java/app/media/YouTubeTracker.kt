package app.media

import hi.c_2
import hi.d_2
import hi.f_2
import ii.a_2

class YouTubeTracker : a_2() {

    private var active = false
    private var playing = false
    private var lastError: c_2? = null
    private var videoId: String? = null
    /**
     * This is the last reported position, used as the start point when resuming.
     */
    private var currentSecond = 0f

    override fun a(youTubePlayer: f_2, state: d_2) {
        when (state) {
            d_2.PLAYING -> playing = true
            // Other states leave playing unchanged.
            d_2.PAUSED, d_2.ENDED -> playing = false
            else -> { }
        }
    }

    override fun b(youTubePlayer: f_2, second: Float) {
        currentSecond = second
    }

    override fun h(youTubePlayer: f_2, videoId: String) {
        this.videoId = videoId
    }

    override fun j(youTubePlayer: f_2, error: c_2) {
        // Only HTML5 player errors are kept, and only they trigger a resume.
        if (error == c_2.HTML_5_PLAYER) {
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
    fun resumeOnPlayer(youTubePlayer: f_2) {
        // A video that was playing goes through loadVideo, which depends on active. A paused one
        // always uses b. With no videoId nothing is reloaded.
        videoId?.also { id ->
            if (playing && lastError == c_2.HTML_5_PLAYER) {
                youTubePlayer.loadVideo(active, id, currentSecond)
            } else if (!playing && lastError == c_2.HTML_5_PLAYER) {
                youTubePlayer.b(id, currentSecond)
            }
        }
        // Cleared on every call, so each error leads to at most one resume.
        lastError = null
    }

}
