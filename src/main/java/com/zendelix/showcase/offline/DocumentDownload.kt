package com.zendelix.showcase.offline

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.objects.ooi.verbose.Document

/** A document (PDF, ...) attached to a content object. */
class DocumentDownload(oax: OAX, repository: OfflineMapsRepository, ooiId: String, private val document: Document) :
    OfflineDownload(oax, repository, ooiId, "document_${document.id}") {
    override fun url(): String? = document.url
}
