package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

/** One top-level field changed locally since the last synced version; a null value removes it. */
class SyncPatch(val field: String, val value: JsonNode?) {

    companion object {
        /** The fields in which [current] differs from [base]. */
        fun diff(base: ObjectNode?, current: ObjectNode): List<SyncPatch> {
            val fields = current.fieldNames().asSequence().toMutableSet()
            base?.fieldNames()?.forEach { fields.add(it) }
            return fields.filter { base?.get(it) != current.get(it) }.map { SyncPatch(it, current.get(it)) }
        }

        /** Applies [patches] onto [remote], each field merged by its strategy (local wins by default). */
        fun apply(remote: ObjectNode, patches: List<SyncPatch>, strategies: Map<String, MergeStrategy>): ObjectNode {
            val result = remote.deepCopy()
            patches.forEach { patch ->
                val merged = (strategies[patch.field] ?: MergeStrategy.OVERWRITE).merge(result.get(patch.field), patch.value)
                if (merged == null) result.remove(patch.field) else result.set<JsonNode>(patch.field, merged)
            }
            return result
        }
    }
}
