package com.zendelix.sdk.api.sync

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * The images of an object as they can be uploaded with it: images with a local id are replaced
 * by their backend copies, and those not synced yet are left out ([hasPendingImages]) so that
 * the object is uploaded again once they are.
 */
class ImageUploadHelper private constructor(
    val uploadImages: List<Image>,
    val uploadPrimaryImage: IdObject?,
    val hasPendingImages: Boolean,
) {
    companion object {
        @JvmStatic
        fun createBlocking(context: Context, ooi: Any): ImageUploadHelper {
            val mapper = ObjectMappers.getSharedMapper()
            val manager = RepositoryManager.instance(context)
            val json: ObjectNode = mapper.valueToTree(ooi)
            var pending = false

            // Local images not uploaded yet go up now, with their files, so that the object goes up with their backend ids.
            if (json.path("images").any { manager.mapLocalIdsToBackendIdsOrFail(listOf(it.path("id").asText())) == null }) manager.images.syncEngine.sync()

            fun backendId(id: String?): String? =
                if (!SyncUtils.isLocalId(id)) id else manager.mapLocalIdsToBackendIdsOrFail(listOf(id!!))?.firstOrNull()

            val images = json.path("images").mapNotNull { node: JsonNode ->
                val id = backendId(node.path("id").asText(null))
                if (id == null) {
                    pending = true
                    null
                } else {
                    mapper.treeToValue((node as ObjectNode).deepCopy().put("id", id).apply { remove("localId") }, Image::class.java)
                }
            }
            val primaryId = json.path("primaryImage").path("id").asText(null)
            val primary = primaryId?.let { backendId(it) }?.let { IdObject.builder().id(it).build() }
            if (primaryId != null && primary == null) pending = true
            return ImageUploadHelper(images, primary, pending)
        }
    }
}
