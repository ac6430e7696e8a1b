package com.zendelix.sdk.api.search

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.UriBuilder

/** The content search and the suggest service; answers carry the active session's token, if any. */
class SearchApi(oa: OABase, configuration: Configuration, private val token: String?) : BaseApi(oa, configuration) {

    /** Results change with every edit of the contents, so they are always loaded anew. */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(0).build()

    /** GET <project>/search?<filter parameters>: snippets of the contents [query] matches. */
    fun search(query: FilterQuery): BaseRequest<List<OoiSnippet>> =
        load(withParameters(getBaseUriBuilder().appendPath("search"), query.parameters), object : TypeReference<Response<OoiSnippet>>() {})

    /** GET <project>/suggest?q=<text>&<suggest parameters>: suggestions for the typed [text]. */
    fun suggest(text: String, query: SuggestQuery?): BaseRequest<List<Suggestion>> =
        load(withParameters(getBaseUriBuilder().appendPath("suggest").appendQueryParameter("q", text), query?.parameters.orEmpty()),
            object : TypeReference<Response<Suggestion>>() {})

    private fun withParameters(uri: UriBuilder, parameters: Map<String, String>): UriBuilder =
        uri.also { parameters.forEach { (name, value) -> it.appendQueryParameter(name, value) } }

    private fun <T> load(uri: UriBuilder, parser: TypeReference<Response<T>>): BaseRequest<List<T>> =
        createBaseRequest(createHttpGet(uri, token?.let { RequestFactory.createHeaders(it) }), parser, defaultCachingOptions)
}
