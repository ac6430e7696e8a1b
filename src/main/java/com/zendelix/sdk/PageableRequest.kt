package com.zendelix.sdk

/**
 * Loads items page by page: the ids of a block (offset, pageSize) first, then the items of those
 * ids. Run as a whole it loads every page until a block comes back shorter than the page size.
 */
class PageableRequest<T>(
    val pageSize: Int,
    private val loadIds: (offset: Int, count: Int) -> BaseRequest<List<String>>?,
    private val loadItems: (List<String>) -> BaseRequest<List<T>>,
) : BaseRequest<List<T>>() {

    /** Items of page [page] (0-based); an empty list past the end. */
    fun loadPage(page: Int): List<T> {
        val ids = loadIds(page * pageSize, pageSize)?.syncResult()?.getOrThrow().orEmpty()
        return if (ids.isEmpty()) emptyList() else loadItems(ids).syncResult().getOrThrow()
    }

    override fun syncResult(): Result<List<T>> = runCatching {
        val all = mutableListOf<T>()
        var offset = 0
        while (true) {
            val ids = loadIds(offset, pageSize)?.syncResult()?.getOrThrow().orEmpty()
            if (ids.isNotEmpty()) all += loadItems(ids).syncResult().getOrThrow()
            if (ids.size < pageSize) break
            offset += pageSize
        }
        all
    }
}
