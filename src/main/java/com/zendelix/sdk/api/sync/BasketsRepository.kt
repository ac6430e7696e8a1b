package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.node.ArrayNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.utils.TimestampUtils

/** The user's lists (baskets), with the two fixed lists of [BasketId]. */
class BasketsRepository(oa: OAX, syncLogger: Logger) :
    Repository.Local<Basket>(oa, Type.BASKETS, syncLogger, Basket::class.java) {

    /** The fixed lists every user has; their local ids never change. */
    enum class BasketId(@JvmField val localId: String) {
        MY_MAP("${Repository.Type.BASKETS.identifier}:my_map"),
        RECENTLY_VIEWED("${Repository.Type.BASKETS.identifier}:recently_viewed");

        fun getLocalId(): String = localId

        companion object {
            @JvmStatic
            fun asBasketId(id: String?): BasketId? = values().firstOrNull { it.localId == id }
        }
    }

    object Utils {
        enum class BasketOp { ADD, REMOVE }
    }

    /**
     * Adds [itemId] at the top of the basket's items (moving it there if present) or removes it.
     * A fixed basket that is not stored yet is created.
     */
    fun updateItems(basketLocalId: String, op: Utils.BasketOp, itemId: String): BaseRequest<Basket?> = request {
        val mapper = ObjectMappers.getSharedMapper()
        val entry = syncEngine.find(basketLocalId)
        val json = entry?.json?.deepCopy() ?: mapper.createObjectNode().put("id", basketLocalId)
        val items = (json.get("items") as? ArrayNode ?: mapper.createArrayNode()).filter { it.path("id").asText() != itemId }
        val updated = mapper.createArrayNode()
        if (op == Utils.BasketOp.ADD) updated.add(mapper.createObjectNode().put("id", itemId))
        updated.addAll(items)
        json.set<ArrayNode>("items", updated)
        val stored = if (entry == null) {
            if (BasketId.asBasketId(basketLocalId) == null) return@request null
            syncEngine.create(basketLocalId, json, null, TimestampUtils.iso8601Timestamp())?.also { refreshCachedIds() }
        } else {
            syncEngine.update(entry.localId, json, null)
        }
        stored?.let { sendUpdateBroadcast(basketLocalId, entry?.backendId) }
        stored?.let { dbJson.fromJson(it, Basket::class.java) }
    }
}
