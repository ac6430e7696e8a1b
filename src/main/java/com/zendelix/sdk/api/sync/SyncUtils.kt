package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

object SyncUtils {

    /** Local ids are made by [SyncEngine.generateId] and name their repository. */
    @JvmStatic
    fun isLocalId(id: String?): Boolean = Repository.Type.fromId(id) != null

    /** An object can be stored and synced when its type has a repository and it has a title. */
    @JvmStatic
    fun isSyncable(ooi: OoiSnippet): Boolean =
        ooi.type != null && Repository.Type.values().any { it.ooiType == ooi.type } && !ooi.title.isNullOrBlank()

    /** The json sent to the server: the object without its local-only fields. */
    @JvmStatic
    fun asUploadJson(item: Any): ObjectNode {
        val json: ObjectNode = ObjectMappers.getSharedMapper().valueToTree(item)
        json.remove(listOf("localId", "backendId"))
        return json
    }
}
