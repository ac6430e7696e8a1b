package com.zendelix.showcase.offline

import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.objects.ooi.verbose.Image

/** The image file of an image of a content object. */
class ImageDownload(oax: OAX, repository: OfflineMapsRepository, ooiId: String, private val image: Image) :
    OfflineDownload(oax, repository, ooiId, "image_${image.id}") {
    override fun url(): String? = image.id?.let { OAImage.builder(it).build().url(oax.context) }
}
