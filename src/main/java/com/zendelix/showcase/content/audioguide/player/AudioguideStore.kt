package com.zendelix.showcase.content.audioguide.player

import android.content.Context

/** Read access to the audio guide's state for screens that do not bind the service. */
class AudioguideStore private constructor(private val context: Context) {

    fun isPlaying(): Boolean = AudioGuidePlayer.getInstance(context).isPlaying

    object Holder {
        private var instance: AudioguideStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AudioguideStore =
            instance ?: AudioguideStore(context.applicationContext).also { instance = it }
    }
}
