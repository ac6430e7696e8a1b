/*
 * Holds the content id, the related-content type and an optional sort order for a related-content
 * request; the builder keeps mutable copies that build() passes to the private constructor.
 */
package com.zendelix.sdk.api.contents.related

/** Content related to content [mId]: of type [mType], sorted by [mSortBy]. */
class RelatedQuery private constructor(@JvmField val mId: String?, @JvmField val mType: Type, @JvmField val mSortBy: SortBy?) {

    enum class Type(val mRawValue: String) { TASKS("tasks") }

    enum class SortBy(val mRawValue: String) { CREATED_AT("createdAt") }

    class Builder internal constructor() {
        private var id: String? = null
        /**
         * Defaults to TASKS, so a builder whose type() is never called still yields a query with a
         * type.
         */
        private var type: Type = Type.TASKS
        private var sortBy: SortBy? = null
        fun id(id: String?) = apply { this.id = id }
        fun type(type: Type) = apply { this.type = type }
        fun sortBy(sortBy: SortBy?) = apply { this.sortBy = sortBy }
        fun build() = RelatedQuery(id, type, sortBy)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
