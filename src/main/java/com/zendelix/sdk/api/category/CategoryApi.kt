/*
 * Builds requests for category trees and their mappings for one or more content types. The
 * overloads fill in missing arguments, with pruned set to true and caching options set to null,
 * and pass them to the three-argument forms. Each single-type form wraps the matching list request
 * through RequestFactory.createSingleResultRequest. The list forms skip the network for an empty
 * type list. Otherwise they tag the caching options per request and issue a GET to category/tree
 * or category/tree/mapping.
 */
package com.zendelix.sdk.api.category

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.CategoryModule
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

/** @suppress */
internal class CategoryApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CategoryModule {

    /**
     * This is a getter, so a new CachingOptions with maxStale 86400 and the UPDATE_BACKGROUND
     * policy is built on every access; the list methods start from it when the caller passes null.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    /**
     * Uses pruned = true and null caching options, so the result is the same as calling
     * loadTree(type, true, null).
     */
    override fun loadTree(type: OoiType): BaseRequest<CategoryTree> {
        return loadTree(type, true, null)
    }

    override fun loadTreeMapping(type: OoiType): BaseRequest<CategoryTree> {
        return loadTreeMapping(type, true, null)
    }

    override fun loadTreeMappings(types: List<OoiType>): BaseRequest<List<CategoryTree>> {
        return loadTreeMappings(types, true, null)
    }

    override fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, true, null)
    }

    override fun loadTree(
        type: OoiType,
        pruned: Boolean
    ): BaseRequest<CategoryTree> {
        return loadTree(type, pruned, null)
    }

    override fun loadTreeMapping(
        type: OoiType,
        pruned: Boolean
    ): BaseRequest<CategoryTree> {
        return loadTreeMapping(type, pruned, null)
    }

    override fun loadTreeMappings(
        types: List<OoiType>,
        pruned: Boolean
    ): BaseRequest<List<CategoryTree>> {
        return loadTreeMappings(types, pruned, null)
    }

    override fun loadTrees(
        types: List<OoiType>,
        pruned: Boolean
    ): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, pruned, null)
    }

    override fun loadTree(
        type: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree> {
        return loadTree(type, true, cachingOptions)
    }

    override fun loadTreeMapping(
        type: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree> {
        return loadTreeMapping(type, true, cachingOptions)
    }

    override fun loadTreeMappings(
        types: List<OoiType>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>> {
        return loadTreeMappings(types, true, cachingOptions)
    }

    override fun loadTrees(
        types: List<OoiType>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, true, cachingOptions)
    }

    /**
     * The single type goes in as a one-element list, so it gets the same cache tag and URL as
     * loadTrees(listOf(type), pruned, cachingOptions).
     */
    override fun loadTree(
        type: OoiType,
        pruned: Boolean,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree> {
        return RequestFactory.createSingleResultRequest(
            loadTrees(listOf(type), pruned, cachingOptions)
        )
    }

    override fun loadTreeMapping(
        type: OoiType,
        pruned: Boolean,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree> {
        return RequestFactory.createSingleResultRequest(
            loadTreeMappings(listOf(type), pruned, cachingOptions)
        )
    }

    override fun loadTreeMappings(
        types: List<OoiType>,
        pruned: Boolean,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>> {
        // With no types there is nothing to query, so an already-resolved empty list is returned
        // and no URL or cache tag is built.
        if (types.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }

        // The caller's options are copied through newBuilder, and any tag they carry is replaced.
        // For raw values "a" and "b" with pruned true, the tag is
        // "com.zendelix.sdk.api.category.CategoryApi:mapping:a,b:true". The "mapping" part keeps
        // these cache entries apart from plain trees. The order of the types changes the tag.
        val actualCachingOptions = (cachingOptions?.newBuilder() ?: defaultCachingOptions.newBuilder())
            .tag(
                "${CategoryApi::class.java.name}:mapping:${UriBuilder.joinTokens(",", types) { it.mRawValue }}:$pruned"
            )
            .build()

        // Each element of the response is parsed as a CategoryTree, giving the list result.
        return createBaseRequest(
            createCategoryTreeMappingRequest(types, pruned),
            object : TypeReference<Response<CategoryTree>>() {},
            actualCachingOptions
        )
    }

    override fun loadTrees(
        types: List<OoiType>,
        pruned: Boolean,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>> {
        if (types.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }

        // This is the same tag scheme as the mapping method but without the "mapping" segment. For
        // example, [a] with pruned false gives "…CategoryApi:a:false".
        val actualCachingOptions = (cachingOptions?.newBuilder() ?: defaultCachingOptions.newBuilder())
            .tag(
                "${CategoryApi::class.java.name}:${UriBuilder.joinTokens(",", types) { it.mRawValue }}:$pruned"
            )
            .build()

        return createBaseRequest(
            createCategoryTreeRequest(types, pruned),
            object : TypeReference<Response<CategoryTree>>() {},
            actualCachingOptions
        )
    }

    private fun createCategoryTreeRequest(
        types: List<OoiType>,
        pruned: Boolean
    ): Request {
        // For types a and b with pruned true, the URL is the base URL followed by
        // category/tree?pruned=true&type=a,b.
        val uri = getBaseUriBuilder()
            .appendPath("category")
            .appendPath("tree")
            .appendQueryParameter("pruned", pruned.toString())
            .appendQueryParameter("type", UriBuilder.joinTokens(",", types) { it.mRawValue })

        return createHttpGet(uri)
    }

    private fun createCategoryTreeMappingRequest(
        types: List<OoiType>,
        pruned: Boolean
    ): Request {
        // This matches the tree URL with an extra mapping path segment.
        val uri = getBaseUriBuilder()
            .appendPath("category")
            .appendPath("tree")
            .appendPath("mapping")
            .appendQueryParameter("pruned", pruned.toString())
            .appendQueryParameter("type", UriBuilder.joinTokens(",", types) { it.mRawValue })

        return createHttpGet(uri)
    }
}
