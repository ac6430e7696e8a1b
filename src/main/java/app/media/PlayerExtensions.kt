package app.media

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer

/**
 * canLoad picks d or b with the same arguments. YouTubeTracker passes its active flag.
 */
internal fun YouTubePlayer.loadVideo(
    canLoad: Boolean,
    videoId: String,
    startSeconds: Float
) {
    if (canLoad) {
        loadVideo(videoId, startSeconds)
    } else {
        cueVideo(videoId, startSeconds)
    }
}
