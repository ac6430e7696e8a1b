/*
 * Describes a query over one repository's local objects and builds typed copies of it. Each
 * subclass supplies a builder bound to its Repository.Type, with its own constructor reference as
 * the factory. build() calls that factory, so the result has the subclass type. newBuilder()
 * rebuilds a builder from the query's fields and stored factory, and newBlockQuery() uses it to
 * page the same filter and exclusions over other offsets.
 */
package com.zendelix.sdk.api.sync.query

import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.filter.FilterSuggestion

/**
 * A query on the local objects of one repository: an optional filter (text and sort order), ids
 * to leave out, and the block (offset, count) to return.
 */
open class RepositoryQuery(builder: Builder<*>) {

    @JvmField val mType: Repository.Type = builder.type
    @JvmField val mFilterQuery: FilterQueryX? = builder.filterQuery
    /**
     * toList() makes a copy, so later calls on the builder do not change this query.
     */
    @JvmField val mExcludeIds: List<String> = builder.excludeIds.toList()
    @JvmField val mOffset: Int = builder.offset
    @JvmField val mCount: Int = builder.count
    /**
     * The factory is kept as Any because this class does not know its subclass's builder type.
     * newBuilder casts it back, and the unchecked cast succeeds at runtime because generic types
     * are erased.
     */
    private val factory: Any = builder.factory

    /**
     * For example, a query with offset 0 and count 50 gives newBlockQuery(50, 50) with the same
     * type, filter and exclusions, asking for objects 50 to 99.
     */
    @Suppress("UNCHECKED_CAST")
    open fun newBuilder(): Builder<out RepositoryQuery> =
        Builder(mType, factory as (Builder<RepositoryQuery>) -> RepositoryQuery)
            .filterQuery(mFilterQuery).offset(mOffset).count(mCount).excludeIds(*mExcludeIds.toTypedArray())

    /** The same query, limited to [count] objects from [offset]. */
    fun newBlockQuery(offset: Int, count: Int): RepositoryQuery = newBuilder().offset(offset).count(count).build()

    class Builder<Q : RepositoryQuery>(internal val type: Repository.Type, internal val factory: (Builder<Q>) -> Q) {
        internal var filterQuery: FilterQueryX? = null
        internal var excludeIds: List<String> = emptyList()
        internal var offset = 0
        // With offset 0 and count Int.MAX_VALUE as defaults, a query without limits asks for the
        // block starting at 0 with the largest possible size.
        internal var count = Int.MAX_VALUE

        fun filterQuery(filterQuery: FilterQueryX?): Builder<Q> { this.filterQuery = filterQuery; return this }
        // Replaces any earlier exclusions rather than adding to them; calling it with no ids
        // clears them.
        fun excludeIds(vararg ids: String): Builder<Q> { excludeIds = ids.toList(); return this }
        fun offset(offset: Int): Builder<Q> { this.offset = offset; return this }
        fun count(count: Int): Builder<Q> { this.count = count; return this }

        /** Applies a filter suggestion to the filter of this query. */
        fun apply(suggestion: FilterSuggestion): Builder<Q> =
            filterQuery((filterQuery ?: FilterQueryX.builder().build()).newBuilder().apply(suggestion).build())

        // The factory is the subclass constructor, so
        // TasksRepositoryQuery.builder().count(20).build() yields a TasksRepositoryQuery with
        // offset 0 and count 20.
        fun build(): Q = factory(this)
    }
}

class TasksRepositoryQuery(builder: Builder<TasksRepositoryQuery>) : RepositoryQuery(builder) {
    /**
     * The subclasses differ only in the repository type and the constructor their builder carries.
     */
    companion object { @JvmStatic fun builder() = Builder(Repository.Type.TASKS, ::TasksRepositoryQuery) }
}

class BasketsRepositoryQuery(builder: Builder<BasketsRepositoryQuery>) : RepositoryQuery(builder) {
    companion object { @JvmStatic fun builder() = Builder(Repository.Type.BASKETS, ::BasketsRepositoryQuery) }
}

class StarredBasketsRepositoryQuery(builder: Builder<StarredBasketsRepositoryQuery>) : RepositoryQuery(builder) {
    companion object { @JvmStatic fun builder() = Builder(Repository.Type.STARRED_BASKETS, ::StarredBasketsRepositoryQuery) }
}

class CommentsRepositoryQuery(builder: Builder<CommentsRepositoryQuery>) : RepositoryQuery(builder) {
    companion object { @JvmStatic fun builder() = Builder(Repository.Type.COMMENTS, ::CommentsRepositoryQuery) }
}

class ConditionsRepositoryQuery(builder: Builder<ConditionsRepositoryQuery>) : RepositoryQuery(builder) {
    companion object { @JvmStatic fun builder() = Builder(Repository.Type.CONDITIONS, ::ConditionsRepositoryQuery) }
}

class ImagesRepositoryQuery(builder: Builder<ImagesRepositoryQuery>) : RepositoryQuery(builder) {
    companion object { @JvmStatic fun builder() = Builder(Repository.Type.IMAGES, ::ImagesRepositoryQuery) }
}

class PlansRepositoryQuery(builder: Builder<PlansRepositoryQuery>) : RepositoryQuery(builder) {
    companion object { @JvmStatic fun builder() = Builder(Repository.Type.PLANS, ::PlansRepositoryQuery) }
}

class PoisRepositoryQuery(builder: Builder<PoisRepositoryQuery>) : RepositoryQuery(builder) {
    companion object { @JvmStatic fun builder() = Builder(Repository.Type.POIS, ::PoisRepositoryQuery) }
}

class RoutesRepositoryQuery(builder: Builder<RoutesRepositoryQuery>) : RepositoryQuery(builder) {
    companion object { @JvmStatic fun builder() = Builder(Repository.Type.ROUTES, ::RoutesRepositoryQuery) }
}

class TracksRepositoryQuery(builder: Builder<TracksRepositoryQuery>) : RepositoryQuery(builder) {
    companion object { @JvmStatic fun builder() = Builder(Repository.Type.TRACKS, ::TracksRepositoryQuery) }
}
