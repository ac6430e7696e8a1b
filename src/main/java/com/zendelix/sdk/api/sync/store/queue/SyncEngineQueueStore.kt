package com.zendelix.sdk.api.sync.store.queue

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import java.io.File

/**
 * Operations of one repository that wait for the next sync, kept in a JSON file: per [Tag] and
 * key, a list of objects. BEFORE_UPLOAD queues are handed over before local objects are
 * uploaded, AFTER_UPLOAD queues after.
 */
class SyncEngineQueueStore(private val file: File) {

    enum class Tag { BEFORE_UPLOAD, AFTER_UPLOAD }

    private val mapper get() = ObjectMappers.getSharedMapper()

    @Synchronized
    fun enqueue(tag: Tag, key: String, obj: ObjectNode) {
        val root = read()
        root.with(tag.name).withArray(key).add(obj)
        write(root)
    }

    @Synchronized
    fun entries(tag: Tag): Map<String, List<ObjectNode>> {
        val node = read().path(tag.name)
        return node.fieldNames().asSequence().associateWith { key -> node.path(key).map { it as ObjectNode } }
    }

    @Synchronized
    fun remove(tag: Tag, key: String) {
        val root = read()
        (root.get(tag.name) as? ObjectNode)?.remove(key)
        write(root)
    }

    @Synchronized
    fun clear() {
        file.delete()
    }

    private fun read(): ObjectNode =
        if (file.exists()) mapper.readTree(file) as ObjectNode else mapper.createObjectNode()

    private fun write(root: ObjectNode) {
        file.parentFile?.mkdirs()
        mapper.writeValue(file, root)
    }
}
