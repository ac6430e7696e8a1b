package app.media

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer

/**
 * canLoad picks loadVideo or cueVideo with the same arguments. YouTubeTracker passes its active flag.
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
