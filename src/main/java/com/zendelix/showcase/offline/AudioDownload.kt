package com.zendelix.showcase.offline

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.objects.ooi.verbose.Image

/** The audio guide that belongs to an image of a content object. */
class AudioDownload(oax: OAX, repository: OfflineMapsRepository, ooiId: String, private val image: Image) :
    OfflineDownload(oax, repository, ooiId, "audio_${image.id}") {
    override fun url(): String? = image.audioInfo?.url
}
