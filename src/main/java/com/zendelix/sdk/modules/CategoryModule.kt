/*
 * Interface for loading category trees by content type, in four variants: a single tree or a list
 * of trees, each either plain or as a mapping. Each variant has overloads that add a pruned flag,
 * caching options, or both. The interface declares no default bodies, so an implementation must
 * provide all sixteen methods.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** Category trees per content type (pruned = only categories in use), plain or as mapping. */
interface CategoryModule {
    fun loadTree(type: OoiType): BaseRequest<CategoryTree>
    fun loadTree(type: OoiType, pruned: Boolean): BaseRequest<CategoryTree>
    /**
     * cachingOptions is nullable in every overload that takes it; what null means is left to the
     * implementation.
     */
    fun loadTree(type: OoiType, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>
    fun loadTree(type: OoiType, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>
    fun loadTreeMapping(type: OoiType): BaseRequest<CategoryTree>
    fun loadTreeMapping(type: OoiType, pruned: Boolean): BaseRequest<CategoryTree>
    fun loadTreeMapping(type: OoiType, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>
    fun loadTreeMapping(type: OoiType, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>
    /**
     * The list variants wrap a List of CategoryTree in one BaseRequest instead of returning one
     * request per type.
     */
    fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>>
    fun loadTrees(types: List<OoiType>, pruned: Boolean): BaseRequest<List<CategoryTree>>
    fun loadTrees(types: List<OoiType>, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>
    fun loadTrees(types: List<OoiType>, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>
    fun loadTreeMappings(types: List<OoiType>): BaseRequest<List<CategoryTree>>
    fun loadTreeMappings(types: List<OoiType>, pruned: Boolean): BaseRequest<List<CategoryTree>>
    fun loadTreeMappings(types: List<OoiType>, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>
    fun loadTreeMappings(types: List<OoiType>, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>
}
