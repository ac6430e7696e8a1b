package app.media

import hi.f_2

/**
 * canLoad picks d or b with the same arguments. YouTubeTracker passes its active flag.
 */
internal fun f_2.loadVideo(
    canLoad: Boolean,
    videoId: String,
    startSeconds: Float
) {
    if (canLoad) {
        d(videoId, startSeconds)
    } else {
        b(videoId, startSeconds)
    }
}
