package com.zendelix.sdk.paging

import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.objects.filter.FilterSuggestion

/**
 * Walks a PageableRequest page by page and keeps what it loaded, together with the filter
 * suggestions that came with the query's answer.
 */
open class Pager<T>(
    private val request: PageableRequest<T>,
    val filterSuggestions: List<FilterSuggestion> = emptyList(),
) {
    private val loaded = mutableListOf<T>()
    private var nextPage = 0

    /** True once a page came back shorter than the page size. */
    var isComplete = false
        private set

    val items: List<T> get() = loaded.toList()

    /** Loads the next page on the calling thread and returns its items. */
    fun loadNextPage(): List<T> {
        val page = request.loadPage(nextPage++)
        if (page.size < request.pageSize) isComplete = true
        loaded += page
        return page
    }
}
