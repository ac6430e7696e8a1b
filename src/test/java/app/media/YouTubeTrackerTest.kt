/*
 * Checks when a tracker fed player callbacks resumes a video after an error, and whether it loads
 * or only cues it. A proxy player writes each call it gets as text into one shared list, and
 * watched drives a fresh tracker through the same callback sequence before a test asks it to
 * resume.
 */
package app.media

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Proxy

class YouTubeTrackerTest {

    /**
     * Shared by every tracker a test builds, so assertions see all their calls in order. The proxy
     * answers Boolean-returning calls with false, since a proxy may not return null for a
     * primitive.
     */
    private val calls = mutableListOf<String>()

    /** A player that records the load and cue calls it gets. */
    private val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(YouTubePlayer::class.java)) { _, m, args ->
        calls += "${m.name}(${args?.joinToString()})"; if (m.returnType == Boolean::class.javaPrimitiveType) false else null
    } as YouTubePlayer

    /**
     * Video abc, then playing at second 42, then the given state and error; only active trackers
     * are activated first.
     */
    private fun watched(state: PlayerState, error: PlayerError, active: Boolean) = YouTubeTracker().apply {
        if (active) activate()
        onVideoId(player, "abc")
        onStateChange(player, PlayerState.PLAYING)
        onCurrentSecond(player, 42f)
        onStateChange(player, state)
        onError(player, error)
    }

    @Test
    fun resumesPlayingVideoAtLastSecondAfterHtml5Error() {
        val tracker = watched(PlayerState.BUFFERING, PlayerError.HTML_5_PLAYER, active = true)
        tracker.resumeOnPlayer(player)
        assertEquals(listOf("loadVideo(abc, 42.0)"), calls)
        tracker.resumeOnPlayer(player) // one resume per error
        assertEquals(1, calls.size)
    }

    @Test
    fun resumeRules() {
        // An inactive tracker, or one paused before the error, gets the video cued at 42.0 rather
        // than loaded.
        watched(PlayerState.PLAYING, PlayerError.HTML_5_PLAYER, active = false).resumeOnPlayer(player)
        watched(PlayerState.PAUSED, PlayerError.HTML_5_PLAYER, active = true).resumeOnPlayer(player)
        assertEquals(listOf("cueVideo(abc, 42.0)", "cueVideo(abc, 42.0)"), calls)
        calls.clear()
        // A not-found error leads to no call at all.
        watched(PlayerState.PLAYING, PlayerError.VIDEO_NOT_FOUND, active = true).resumeOnPlayer(player)
        YouTubeTracker().apply { activate(); onStateChange(player, PlayerState.PLAYING); onError(player, PlayerError.HTML_5_PLAYER) }
            .resumeOnPlayer(player) // no video yet
        assertEquals(emptyList<String>(), calls)
    }
}
