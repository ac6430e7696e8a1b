package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory

/** How a locally changed field is merged into the server's version of an object. */
enum class MergeStrategy {
    /** The local value wins. */
    OVERWRITE,

    /** Arrays are united: server entries first, then local entries not yet present. */
    SET_MERGE,

    /** Arrays of objects are united by their "id"; the local object wins for the same id. */
    ID_OBJECT_ARRAY_MERGE;

    fun merge(remote: JsonNode?, local: JsonNode?): JsonNode? {
        if (this == OVERWRITE || remote == null || !remote.isArray || local == null || !local.isArray) return local
        val result = JsonNodeFactory.instance.arrayNode()
        if (this == SET_MERGE) {
            (remote + local).distinct().forEach { result.add(it) }
        } else {
            val byId = LinkedHashMap<String, JsonNode>()
            (remote + local).forEach { byId[it.path("id").asText(it.toString())] = it }
            byId.values.forEach { result.add(it) }
        }
        return result
    }
}
