package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.category.CategoryTree

/** The node with [id] in this tree (itself included), depth first; null when there is none. */
fun CategoryTree.findCategory(id: String): CategoryTree? =
    if (this.id == id) this else children.orEmpty().firstNotNullOfOrNull { it.findCategory(id) }
