package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.zendelix.sdk.objects.category.CategoryTree

/** A button that shows the selected category and opens the category picker when tapped. */
class CategorySelectionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MaterialButton(context, attrs) {

    fun setCategory(category: CategoryTree?) {
        text = category?.title
    }
}
